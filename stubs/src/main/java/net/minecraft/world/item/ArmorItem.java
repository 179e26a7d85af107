// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorItem (a piece of armour the host's players wear).
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Worn in its slot it gives its armour and toughness; used from the hand it goes on, swapping with what was worn. */
public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public ArmorItem(EquipmentSlot slot, int defense, float toughness, Item.Properties properties) {
        super(properties.m_41487_(1));
        this.slot = slot;
        UUID id = UUID.nameUUIDFromBytes(("armor " + slot).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.modifiers = ImmutableMultimap.of(
                Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION),
                Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == this.slot ? modifiers : super.m_7167_(slot);
    }

    /** use: the piece goes into its slot and what was worn there comes into the hand. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_();
        ItemStack worn = player.m_6844_(slot);
        player.m_8061_(slot, held);
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, worn);
    }
}
