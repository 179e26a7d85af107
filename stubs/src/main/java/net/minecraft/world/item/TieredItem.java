// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.TieredItem (only what Draroza calls).
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A tool or weapon; held in the main hand it adds its attack damage (none unless given). */
public class TieredItem extends Item {
    private static final UUID ATTACK = UUID.nameUUIDFromBytes("weapon attack damage".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private final float attackDamage;

    public TieredItem(Item.Properties properties) {
        this(properties, 0.0F);
    }

    public TieredItem(Item.Properties properties, float attackDamage) {
        super(properties);
        this.attackDamage = attackDamage;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Gives only attack damage, and only in the main hand; the game's swords and digging tools
        // also add an attack speed modifier there.
        return slot == EquipmentSlot.MAINHAND && attackDamage > 0.0F
                ? ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier(ATTACK, "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION))
                : super.m_7167_(slot);
    }
}
