package com.draroza.wargear;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rewrites armour and toughness of armour pieces onto a single tier curve.
 *
 * <pre>
 *   tier           feet legs chest head   toughness
 *   leather / cloth  1    2    2    1        0
 *   copper           1    2    3    1        0
 *   bronze           2    4    5    2        5   (0.5)
 *   mail / chain     2    4    4    2        0
 *   iron             2    5    6    2        10  (1.0)
 *   steel            3    6    7    3        20  (2.0)
 *   black steel      3    6    8    3        20
 *   top steel        4    7    9    4        30  (3.0)
 * </pre>
 *
 * <p>Vanilla Minecraft pieces are mapped by material name: leather and turtle,
 * golden, chainmail, iron, diamond and netherite.</p>
 *
 * <p>Existing armour and toughness modifiers of a tiered piece are removed and
 * replaced by the tier values.</p>
 */
public class ArmorRebalance {

    /** One UUID per slot we override — feet/legs/chest/head. */
    private static final UUID[] ARMOR_UUID = {
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000001"),  // feet
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000002"),  // legs
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000003"),  // chest
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000004")   // head
    };

    /** Toughness UUID per slot. Same slot ordinal as ARMOR_UUID. */
    private static final UUID[] TOUGH_UUID = {
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000011"),
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000012"),
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000013"),
        UUID.fromString("6f8b0a11-0000-4000-8000-000000000014")
    };

    @SubscribeEvent
    public void onModifiers(ItemAttributeModifierEvent event) {
        // slotIndex gives 0..3 for FEET, LEGS, CHEST, HEAD. That index picks the entry in both
        // UUID arrays and in perSlot, so all three must keep this order.
        int slot = slotIndex(event.getSlotType());
        if (slot < 0) return;                  // not an armour slot
        // Only stacks that already carry an f_22284_ modifier for this slot are rewritten. Every
        // other stack keeps its modifiers.
        if (!event.getModifiers().containsKey(Attributes.f_22284_)) return;

        int[] pts = tierArmor(event.getItemStack(), slot);
        if (pts == null) return;             // not a piece we tier

        // Remove all existing armour and toughness modifiers before adding ours.
        event.removeAttribute(Attributes.f_22284_);
        // Both attributes are cleared before adding, so the tier value replaces the old one
        // instead of stacking on it. A zero-toughness tier therefore ends with no toughness
        // modifier at all.
        event.removeAttribute(Attributes.f_22285_);

        // Every tiered piece in a given slot gets the same fixed UUID.
        event.addModifier(Attributes.f_22284_,
                new AttributeModifier(ARMOR_UUID[slot], "Draroza armour",
                        pts[0], AttributeModifier.Operation.ADDITION));

        // Toughness is kept in tenths: bronze 5 gives 0.5 and top steel 30 gives 3.0.
        double tough = pts[1] / 10.0;
        if (tough > 0) {
            event.addModifier(Attributes.f_22285_,
                    new AttributeModifier(TOUGH_UUID[slot], "Draroza toughness",
                            tough, AttributeModifier.Operation.ADDITION));
        }
    }

    private static int slotIndex(EquipmentSlot s) {
        return switch (s) {
            case FEET  -> 0;
            case LEGS  -> 1;
            case CHEST -> 2;
            case HEAD  -> 3;
            default    -> -1;
        };
    }

    /** Returns {defence, toughnessTenths} for tier, or null if not a tier piece. */
    private static int[] tierArmor(ItemStack stack, int slot) {
        // Tiering is decided from the registry id alone, not from the item's own stats.
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (rl == null) return null;
        String id = rl.toString();

        int[] perSlot;          // {feet, legs, chest, head}
        int toughTenths;

        // Vanilla ids are matched by substring in this order, and the first hit wins. Diamond
        // takes the steel row. Netherite takes the black steel armour with 30 tenths toughness.
        if (id.startsWith("minecraft:")) {
            // Vanilla pieces — base values on material
            if (id.contains("leather") || id.contains("turtle")) {
                perSlot = new int[]{1, 2, 2, 1};     toughTenths = 0;
            } else if (id.contains("golden") || id.contains("gold_")) {
                perSlot = new int[]{1, 2, 3, 1};     toughTenths = 0;
            } else if (id.contains("chainmail")) {
                perSlot = new int[]{2, 4, 4, 2};     toughTenths = 0;
            } else if (id.contains("iron")) {
                perSlot = new int[]{2, 5, 6, 2};     toughTenths = 10;
            } else if (id.contains("diamond")) {
                perSlot = new int[]{3, 6, 7, 3};     toughTenths = 20;
            } else if (id.contains("netherite")) {
                perSlot = new int[]{3, 6, 8, 3};     toughTenths = 30;
            } else {
                return null;
            }
        } else {
            String t = tierOf(id);
            if (t == null) return null;
            switch (t) {
                case "leather"     -> { perSlot = new int[]{1, 2, 2, 1}; toughTenths = 0; }
                case "copper"      -> { perSlot = new int[]{1, 2, 3, 1}; toughTenths = 0; }
                case "bronze"      -> { perSlot = new int[]{2, 4, 5, 2}; toughTenths = 5; }
                case "mail"        -> { perSlot = new int[]{2, 4, 4, 2}; toughTenths = 0; }
                case "iron"        -> { perSlot = new int[]{2, 5, 6, 2}; toughTenths = 10; }
                case "steel"       -> { perSlot = new int[]{3, 6, 7, 3}; toughTenths = 20; }
                case "black_steel" -> { perSlot = new int[]{3, 6, 8, 3}; toughTenths = 20; }
                case "top_steel"   -> { perSlot = new int[]{4, 7, 9, 4}; toughTenths = 30; }
                default            -> { return null; }
            }
        }
        // slot is 0..3 from slotIndex. For example, a steel chest (slot 2) returns {7, 20}.
        return new int[]{perSlot[slot], toughTenths};
    }

    /**
     * Returns one of the case labels of tierArmor's switch, or null for an untiered id. The first
     * match wins.
     */
    private static String tierOf(String id) {
        // Blue and red steel count as top steel. Order matters: black_steel
        // and the coloured steels are checked before plain steel.
        if (id.contains("black_steel")) return "black_steel";
        if (id.contains("blue_steel") || id.contains("red_steel")) return "top_steel";
        // From here on, an id containing "steel" never reaches the bronze or later checks.
        if (id.contains("steel"))  return "steel";
        if (id.contains("bronze")) return "bronze";
        if (id.contains("copper")) return "copper";
        // This is checked before "iron", so an id containing both iron and chain or mail counts as
        // mail.
        if (id.contains("chain") || id.contains("mail")) return "mail";
        if (id.contains("iron"))   return "iron";
        if (id.contains("gambeson") || id.contains("leather") ||
            id.contains("fur")   || id.contains("cloth") || id.contains("wool"))
            return "leather";
        return null;
    }
}
