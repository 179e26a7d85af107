/*
 * Rolls a recruit's type, equips it with age-capped armour, a weapon or ranged kit and one food
 * item, then sets its hire cost from a base price plus the value of the gear it actually received.
 * Gear comes from weighted tables: armour tiers are filtered by the world age through ageCap(),
 * and every item id resolves through stackOf(), which turns unknown ids into an empty stack that
 * callers skip. A separate upkeep pass, cullDeserters(), scans every level for deserter recruits
 * and culls them farthest-first once they are stale or over the server-wide cap.
 */
package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.world.Eras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Recruit type rolls, gearing and pricing, plus upkeep of deserter recruits.
 */
public final class RecruitEncounters {

    /**
     * Static-only holder; no instances are made.
     */
    private RecruitEncounters() {}

    /**
     * Index i is the chance weight for equipping i armour pieces, drawn through weighted(); the
     * sum of the weights is the denominator.
     */
    private static final int[] PIECE_COUNT_WEIGHTS = {1, 0, 0, 0, 0};             // 0..4 pieces
    /**
     * Probability that a melee (non-RANGED) recruit gets a mainhand weapon; ranged types never
     * roll it.
     */
    private static final double WEAPON_CHANCE = 0.68;
    /**
     * Each point of equipped gear value adds this much to the base cost.
     */
    private static final int PRICE_MULT = 4;
    /** Value ceiling for armour and weapons; the steel tiers (34+) never pass it. */
    private static final int MAX_ARMOUR_VALUE = 22;
    /**
     * Arrow stacks are drawn inclusively between the two bounds; START_FOOD is the provision stack
     * size.
     */
    private static final int ARROWS_MIN = 32, ARROWS_MAX = 64, START_FOOD = 1;
    /** Provision placed in every recruit's inventory. */
    private static final String START_FOOD_ITEM = "tfc:food/potato";

    // Recruit inventory slots.
    private static final int SLOT_ARROWS = 6;
    private static final int SLOT_FOOD = 7;

    /** Recruit types; duplicates weight the uniform draw in rollType(). */
    private static final String[] ROSTER = {
            "recruit", "recruit", "recruit", "recruit_shieldman", "bowman"
    };

    /**
     * Base hire cost by type; types missing here fall back to 4 in gear().
     */
    private static final Map<String, Integer> BASE_COST = Map.ofEntries(
            Map.entry("recruit", 4),
            Map.entry("recruit_shieldman", 6),
            Map.entry("bowman", 6),
            Map.entry("crossbowman", 8),
            Map.entry("horseman", 10),
            Map.entry("nomad", 6),
            Map.entry("scout", 6)
    );

    /**
     * Types that take the arrow path in gear() instead of a melee weapon roll.
     */
    private static final Set<String> RANGED = Set.of("bowman", "crossbowman", "nomad");

    /**
     * value is checked against the age cap and feeds the price; weight is the relative chance
     * among the tiers that pass the cap.
     */
    private record Armour(String head, String chest, String legs, String feet, int value, int weight) {}

    private static final Armour[] CATALOG = {
            new Armour("tfc:metal/helmet/copper", "tfc:metal/chestplate/copper", "tfc:metal/greaves/copper", "tfc:metal/boots/copper", 8, 45),
            new Armour("tfc:metal/helmet/bronze", "tfc:metal/chestplate/bronze", "tfc:metal/greaves/bronze", "tfc:metal/boots/bronze", 11, 34),
            new Armour("tfc:metal/helmet/bismuth_bronze", "tfc:metal/chestplate/bismuth_bronze", "tfc:metal/greaves/bismuth_bronze", "tfc:metal/boots/bismuth_bronze", 12, 30),
            new Armour("tfc:metal/helmet/black_bronze", "tfc:metal/chestplate/black_bronze", "tfc:metal/greaves/black_bronze", "tfc:metal/boots/black_bronze", 13, 18),
            new Armour("magistuarmory:chainmail_helmet", "magistuarmory:chainmail_chestplate", "magistuarmory:chainmail_leggings", "magistuarmory:chainmail_boots", 15, 22),
            new Armour("magistuarmory:cuirassier_helmet", "magistuarmory:cuirassier_chestplate", "magistuarmory:cuirassier_leggings", "magistuarmory:cuirassier_boots", 20, 10),
            new Armour("magistuarmory:maximilian_helmet", "magistuarmory:maximilian_chestplate", "magistuarmory:maximilian_leggings", "magistuarmory:maximilian_boots", 20, 10),
            new Armour("magistuarmory:rustedchainmail_helmet", "magistuarmory:rustedchainmail_chestplate", "magistuarmory:rustedchainmail_leggings", "magistuarmory:rustedchainmail_boots", 20, 12),
            new Armour("tfc:metal/helmet/wrought_iron", "tfc:metal/chestplate/wrought_iron", "tfc:metal/greaves/wrought_iron", "tfc:metal/boots/wrought_iron", 22, 12),
            // Steel tiers sit above every age cap and are never rolled.
            new Armour("tfc:metal/helmet/steel", "tfc:metal/chestplate/steel", "tfc:metal/greaves/steel", "tfc:metal/boots/steel", 34, 6),
            new Armour("tfc:metal/helmet/black_steel", "tfc:metal/chestplate/black_steel", "tfc:metal/greaves/black_steel", "tfc:metal/boots/black_steel", 40, 4),
            new Armour("tfc:metal/helmet/blue_steel", "tfc:metal/chestplate/blue_steel", "tfc:metal/greaves/blue_steel", "tfc:metal/boots/blue_steel", 55, 2),
            new Armour("tfc:metal/helmet/red_steel", "tfc:metal/chestplate/red_steel", "tfc:metal/greaves/red_steel", "tfc:metal/boots/red_steel", 55, 2),
    };

    /**
     * value feeds the price like Armour.value; weight is the relative draw chance.
     */
    private record Weapon(String id, int value, int weight) {}

    // Stone mainhands for melee recruits.
    private static final Weapon[] WEAPONS = {
            new Weapon("tfc:stone/axe/sedimentary", 2, 12),
            new Weapon("tfc:stone/javelin/sedimentary", 2, 12),
            new Weapon("tfc:stone/hammer/sedimentary", 2, 8),
            new Weapon("tfc:stone/knife/sedimentary", 1, 10),
            new Weapon("tfc:stone/axe/igneous_intrusive", 2, 8),
            new Weapon("tfc:stone/javelin/igneous_intrusive", 2, 8),
    };

    // ── Deserter upkeep ───────────────────────────────────────────────
    /** Cap on deserter recruits server-wide; beyond it the farthest are culled. */
    public static final int DESERTER_CAP = 24;
    /** Age cap: a deserter may be culled 3 hours (wall clock) after deserting. */
    public static final long DESERTER_TTL_MS = 3 * 60 * 60 * 1000L;
    /** Player-proximity protection: a deserter is never culled within 96 blocks
     * (straight-line distance) of a player in its dimension. */
    public static final int DESERTER_SAFE_RADIUS = 96;

    /** One upkeep pass. Culls aged + over-cap deserters, farthest from any
     * player first, skipping the safe radius entirely. Returns kill count. */
    public static int cullDeserters(MinecraftServer server) {
        // Deserters are gathered from every level before any is culled, so the cap is applied
        // server-wide and not per dimension.
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (RecruitLoyalty.isDeserter(e)) found.add(e);
            }
        }
        // With no deserters found, no player distances are computed.
        if (found.isEmpty()) return 0;
        int killed = 0;
        long now = System.currentTimeMillis();
        // Per-entity squared distance to the nearest player in its dimension.
        Map<Entity, Double> near = new HashMap<>();
        // A deserter whose dimension has no players keeps Double.MAX_VALUE, so it sorts first and
        // is never protected by the safe radius.
        for (Entity e : found) {
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // Levels are compared by reference, so only players in the same level count.
                if (p.m_9236_() != e.m_9236_()) continue;
                best = Math.min(best, p.m_20280_(e));
            }
            near.put(e, best);
        }
        // Squared so it compares directly with the squared distances: 96 * 96 = 9216.
        double safe2 = (double) DESERTER_SAFE_RADIUS * DESERTER_SAFE_RADIUS;
        // Farthest from players first.
        found.sort((a, b) -> Double.compare(near.get(b), near.get(a)));
        // Running count of deserters left; it drops only when one is culled, so the cap test stops
        // firing once it reaches DESERTER_CAP. Example: 30 far, fresh deserters lose the 6
        // farthest and keep 24. Protected deserters still count toward it.
        int alive = found.size();
        for (Entity e : found) {
            if (near.get(e) <= safe2) continue; // never while a player is near
            // A timestamp of 0 or below never counts as stale, so such a deserter is culled only
            // for exceeding the cap.
            long at = RecruitLoyalty.desertedAt(e);
            boolean stale = at > 0 && now - at > DESERTER_TTL_MS;
            if (alive > DESERTER_CAP || stale) {
                e.m_146870_();
                killed++;
                alive--;
            }
        }
        if (killed > 0) {
            Draroza.LOGGER.info("[Draroza] culled {} deserter(s); {} still abroad", killed, alive);
        }
        return killed;
    }

    /** Frequency-weighted recruit archetype (see ROSTER). */
    public static String rollType() {
        // rand is inclusive, so each of the 5 slots is equally likely: plain recruit 3 in 5,
        // shieldman and bowman 1 in 5 each.
        return ROSTER[rand(0, ROSTER.length - 1)];
    }

    /**
     * Roll and equip gear on a recruit, then price it.
     */
    public static void gear(AbstractRecruitEntity r, String type) {
        // Sum of the values of gear actually equipped; a piece that is skipped adds nothing to the
        // price.
        int value = 0;

        // The result is the index into PIECE_COUNT_WEIGHTS, read as a piece count from 0 to 4.
        int pieces = weighted(PIECE_COUNT_WEIGHTS);
        if (pieces > 0) {
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
            // A shuffled slot order makes the first n pieces land in n distinct random slots.
            Collections.shuffle(order);
            // Each piece rolls its own tier, so one recruit can wear mixed tiers.
            for (int i = 0; i < pieces && i < order.size(); i++) {
                Armour a = rollArmour();
                // A failed roll or a missing item still uses up this piece; it is not retried.
                if (a == null) continue;
                String id = switch (order.get(i)) {
                    case 0 -> a.head();
                    case 1 -> a.chest();
                    case 2 -> a.legs();
                    default -> a.feet();
                };
                ItemStack stack = stackOf(id, 1);
                if (stack.m_41619_()) continue;
                r.m_8061_(slots[order.get(i)], stack);
                value += a.value();
            }
        }

        // Ranged types get arrows and skip the melee weapon roll; only bowman also gets a bow, and
        // neither adds to value.
        boolean ranged = RANGED.contains(type);
        if (ranged) {
            // Arrows go into the recruit inventory (slot 6).
            ItemStack arrows = stackOf("tfc_arch:stone_arrow", rand(ARROWS_MIN, ARROWS_MAX));
            if (!arrows.m_41619_()) r.getInventory().m_6836_(SLOT_ARROWS, arrows);
            if ("bowman".equals(type)) {
                // The bow sits in the main hand.
                ItemStack bow = stackOf("tfc_arch:shortbow", 1);
                if (!bow.m_41619_()) r.m_8061_(EquipmentSlot.MAINHAND, bow);
            }
        } else if (Math.random() < WEAPON_CHANCE) {
            // Only reached with probability WEAPON_CHANCE, and only for non-ranged types.
            Weapon wpn = rollWeapon();
            if (wpn != null) {
                ItemStack stack = stackOf(wpn.id(), 1);
                if (!stack.m_41619_()) {
                    r.m_8061_(EquipmentSlot.MAINHAND, stack);
                    value += wpn.value();
                }
            }
        }

        // One starting provision in slot 7 of the inventory.
        ItemStack food = stackOf(START_FOOD_ITEM, START_FOOD);
        if (!food.m_41619_()) r.getInventory().m_6836_(SLOT_FOOD, food);

        // Example: a plain recruit with a stone axe (value 2) costs 4 + 2 * 4 = 12; a bowman,
        // whose kit adds no value, costs its base of 6.
        r.setCost(BASE_COST.getOrDefault(type, 4) + Math.round(value * PRICE_MULT));
        // Runs last, after every slot and the price have been set.
        NoVanillaGear.clean(r);
    }

    /** Armour value ceiling by the current world age: copper 8, bronze 13,
     * every other age MAX_ARMOUR_VALUE. */
    static int ageCap() {
        // Copper admits only the copper tier (8); bronze admits the four tiers up to black bronze
        // (13); any other age admits tiers up to wrought iron (22).
        return switch (Eras.current()) {
            case COPPER -> 8;
            case BRONZE -> 13;
            default -> MAX_ARMOUR_VALUE;
        };
    }

    /**
     * Returns null when no tier passes the cap; gear() then skips that piece.
     */
    private static Armour rollArmour() {
        int cap = ageCap();
        int total = 0;
        // Total weight of the tiers allowed this age, e.g. in the bronze age 45 + 34 + 30 + 18 =
        // 127.
        for (Armour a : CATALOG) if (a.value() <= cap) total += a.weight();
        if (total <= 0) return null;
        // roll falls in [0, total), so each allowed tier is picked in proportion to its weight.
        int roll = (int) (Math.random() * total);
        for (Armour a : CATALOG) {
            if (a.value() > cap) continue;
            // Subtracts each weight until roll goes negative. Example with bronze cap and roll 50:
            // 50 - 45 = 5 stays, 5 - 34 < 0 picks bronze.
            if ((roll -= a.weight()) < 0) return a;
        }
        return null;
    }

    private static Weapon rollWeapon() {
        int total = 0;
        // Every weapon passes this filter, so the total is 12 + 12 + 8 + 10 + 8 + 8 = 58.
        for (Weapon w : WEAPONS) if (w.value() <= MAX_ARMOUR_VALUE) total += w.weight();
        if (total <= 0) return null;
        // Example: roll 30 gives 30 - 12 = 18, 18 - 12 = 6, 6 - 8 < 0, which picks the sedimentary
        // hammer.
        int roll = (int) (Math.random() * total);
        for (Weapon w : WEAPONS) {
            if (w.value() > MAX_ARMOUR_VALUE) continue;
            if ((roll -= w.weight()) < 0) return w;
        }
        return null;
    }

    private static ItemStack stackOf(String id, int count) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        // Both a null lookup and the fallback item count as missing and give the empty stack,
        // which every caller checks before equipping.
        if (item == null || item == Items.f_41852_) {
            Draroza.LOGGER.debug("[Draroza] encounter gear missing item {}", id);
            return ItemStack.f_41583_;
        }
        // Count is clamped to at least 1.
        return new ItemStack(item, Math.max(1, count));
    }

    private static int rand(int min, int max) {
        if (max <= min) return min;
        // Inclusive on both ends: rand(32, 64) yields one of 33 values.
        return min + (int) (Math.random() * (max - min + 1));
    }

    /**
     * Returns an index chosen with probability weights[i] / total. Example: weights {2, 1} give
     * total 3, so rolls 0 and 1 return 0 and roll 2 returns 1.
     */
    private static int weighted(int[] weights) {
        int total = 0;
        for (int w : weights) total += w;
        // All-zero weights fall back to index 0.
        if (total <= 0) return 0;
        int roll = (int) (Math.random() * total);
        for (int i = 0; i < weights.length; i++) if ((roll -= weights[i]) < 0) return i;
        // Not reached when the weights are non-negative, because the last weighted index always
        // takes roll below zero.
        return 0;
    }
}
