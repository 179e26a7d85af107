package com.draroza.wargear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;

/** The second mod (War Gear): armour pieces put on one tier curve when their modifiers are asked for. */
class ArmorRebalanceTest {

    private static final UUID OLD = UUID.randomUUID();

    /** Armour and toughness the piece gives in the slot, as Forge asks for them (the piece's own armour 1, toughness 5). */
    private static double[] worn(String id, EquipmentSlot slot) {
        ResourceLocation rl = new ResourceLocation(id);
        Item item = BuiltInRegistries.f_257033_.m_7804_(rl) ? BuiltInRegistries.f_257033_.m_7745_(rl)
                : Registry.register(BuiltInRegistries.f_257033_, rl, new Item(new Item.Properties()));
        Multimap<Attribute, AttributeModifier> own = HashMultimap.create();
        own.put(Attributes.f_22284_, new AttributeModifier(OLD, "own", 1, AttributeModifier.Operation.ADDITION));
        own.put(Attributes.f_22285_, new AttributeModifier(OLD, "own", 5, AttributeModifier.Operation.ADDITION));
        ItemAttributeModifierEvent e = new ItemAttributeModifierEvent(new ItemStack(item), slot, own);
        MinecraftForge.EVENT_BUS.post(e);
        return new double[]{sum(e, Attributes.f_22284_), sum(e, Attributes.f_22285_)};
    }

    private static double sum(ItemAttributeModifierEvent e, Attribute a) {
        return e.getModifiers().get(a).stream().mapToDouble(AttributeModifier::m_22218_).sum();
    }

    @Test
    void aTieredPieceIsRewrittenToItsTierAndSlot() {
        try (Started s = Started.server()) {
            assertEquals(7, worn("tfc:metal/chestplate/steel", EquipmentSlot.CHEST)[0]);
            assertEquals(2.0, worn("tfc:metal/chestplate/steel", EquipmentSlot.CHEST)[1]);
            assertEquals(3, worn("tfc:metal/boots/steel", EquipmentSlot.FEET)[0]);
            // A zero-toughness tier takes the piece's own toughness away.
            assertEquals(0.0, worn("magistuarmory:leather_gambeson", EquipmentSlot.CHEST)[1]);
        }
    }

    @Test
    void theFirstMatchingNameWinsInTheTierOrder() {
        try (Started s = Started.server()) {
            assertEquals(8, worn("tfc:metal/chestplate/black_steel", EquipmentSlot.CHEST)[0]);
            assertEquals(9, worn("tfc:metal/chestplate/blue_steel", EquipmentSlot.CHEST)[0]);
            assertEquals(4, worn("somemod:iron_chainmail_hauberk", EquipmentSlot.CHEST)[0]);
            assertEquals(7, worn("minecraft:diamond_chestplate", EquipmentSlot.CHEST)[0]);
            assertEquals(3.0, worn("minecraft:netherite_chestplate", EquipmentSlot.CHEST)[1]);
        }
    }

    @Test
    void untieredPiecesAndOtherSlotsKeepTheirOwnModifiers() {
        try (Started s = Started.server()) {
            assertEquals(1, worn("somemod:wooden_mask", EquipmentSlot.HEAD)[0]);
            assertEquals(1, worn("tfc:metal/chestplate/steel", EquipmentSlot.MAINHAND)[0]);
            assertEquals(1, worn("minecraft:elytra", EquipmentSlot.CHEST)[0]);
        }
    }
}
