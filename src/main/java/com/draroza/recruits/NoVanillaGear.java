package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces vanilla gear on newly spawned recruits: the bow becomes {@code tfc_arch:shortbow}, arrows
 * become {@code tfc_arch:stone_arrow}, the shield becomes {@code magistuarmory:wood_roundshield}, and one
 * more vanilla item is removed. The replacement is skipped when the modded item is missing.
 *
 * <p>Damage blocked by a vanilla shield is capped at {@link #VANILLA_CAP}.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class NoVanillaGear {

    /**
     * Event handlers only; no instances.
     */
    private NoVanillaGear() {
    }

    /** Most damage a vanilla shield blocks in one hit. */
    public static final float VANILLA_CAP = 5.0F;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only the server side swaps gear.
        if (event.getLevel().m_5776_()) return;
        // Only newly spawned recruits, not ones loaded from disk.
        if (event.loadedFromDisk()) return;
        if (event.getEntity() instanceof AbstractRecruitEntity r) clean(r);
    }

    /** Swap the recruit's hand items, then its inventory. */
    public static void clean(AbstractRecruitEntity r) {
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND }) {
            ItemStack s = r.m_6844_(slot), to = swap(s);
            // swap returns the same instance when nothing changes, so an identity test is enough
            // to skip rewriting a slot.
            if (to != s) r.m_8061_(slot, to);
        }
        SimpleContainer inv = r.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i), to = swap(s);
            if (to != s) inv.m_6836_(i, to);
        }
    }

    /** The replacement for one stack, or the same stack when nothing changes. */
    private static ItemStack swap(ItemStack s) {
        if (s.m_41619_()) return s;
        if (s.m_150930_(Items.f_42411_)) return make("tfc_arch:shortbow", s);
        if (s.m_150930_(Items.f_42740_)) return make("magistuarmory:wood_roundshield", s);
        // This item is dropped outright, not replaced.
        if (s.m_150930_(Items.f_42717_)) return ItemStack.f_41583_;
        if (s.m_150930_(Items.f_42412_)) return make("tfc_arch:stone_arrow", s);
        return s;
    }

    /** A stack of the registered item with the old count, capped at its max stack size; the old stack if unregistered. */
    private static ItemStack make(String id, ItemStack was) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        // An unregistered id resolves to the registry default, so the vanilla stack stays.
        if (item == Items.f_41852_) return was; // item not registered
        // Only item and count carry over, and the count is cut to the new item's stack limit.
        return new ItemStack(item, Math.min(was.m_41613_(), item.m_41459_()));
    }

    /** Caps the damage a vanilla shield blocks. */
    @SubscribeEvent
    public static void onBlock(ShieldBlockEvent event) {
        LivingEntity who = event.getEntity();
        // Applies only to the vanilla shield. A hit with 8 blocked damage has its blocked amount
        // cut to 5; the modded round shield is not capped.
        if (who.m_21211_().m_150930_(Items.f_42740_) && event.getBlockedDamage() > VANILLA_CAP) {
            event.setBlockedDamage(VANILLA_CAP);
        }
    }
}
