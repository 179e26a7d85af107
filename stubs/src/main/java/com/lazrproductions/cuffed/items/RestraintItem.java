// Stand-in for the Cuffed mod: its restraint items (cuffs and shackles), as a player uses them on another.
package com.lazrproductions.cuffed.items;

import com.lazrproductions.cuffed.api.CuffedAPI;
import com.lazrproductions.cuffed.cap.base.IRestrainableCapability;
import com.lazrproductions.cuffed.restraints.base.RestraintType;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Used on a player who wears no restraint of its type, the restraint goes on him (the arms for the cuffs and
 * shackles, the legs for the leg ones): a piece leaves the user's hand, unless he is in creative.
 */
public class RestraintItem extends Item {
    private final RestraintType type;

    public RestraintItem(RestraintType type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    /** Cuffed registers its restraints as it loads (over a plain item a give made of the id before). */
    public static void register() {
        for (String arms : new String[]{"handcuffs", "fuzzy_handcuffs", "shackles"}) register(arms, RestraintType.Arm);
        for (String legs : new String[]{"legcuffs", "leg_shackles"}) register(legs, RestraintType.Leg);
    }

    private static void register(String name, RestraintType type) {
        ResourceLocation id = new ResourceLocation("cuffed", name);
        if (!(BuiltInRegistries.f_257033_.m_7745_(id) instanceof RestraintItem)) Registry.register(BuiltInRegistries.f_257033_, id, new RestraintItem(type, new Item.Properties()));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof ServerPlayer captive)) return InteractionResult.PASS;
        IRestrainableCapability cap = CuffedAPI.Capabilities.getRestrainableCapability(captive);
        if (!cap.getRestraint(type).m_41619_()) return InteractionResult.FAIL;
        cap.setRestraintWithoutWarning(captive, stack.m_255036_(1), type);
        if (!player.m_7500_()) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }
}
