/*
 * Holds the mod's gameplay tuning as public static fields grouped by subsystem, plus a few helpers
 * that turn a settlement tier string such as hamlet or city into a number. The scalar fields are
 * not final, so any code can overwrite them at runtime and every later reader sees the new value.
 * The lists and maps are final and built with List.of and Map.of, so their contents cannot be
 * changed. Tier strings are the shared keys across the tables. The map-based helpers swap a null
 * tier for none before looking it up, because Map.of maps throw NullPointerException on a null
 * key.
 */
package com.draroza.core;

import java.util.List;
import java.util.Map;

/**
 * Tunable gameplay numbers, held as static fields.
 */
public final class DrarozaConfig {

    /**
     * The constructor is private and every member is static, so the class is never instantiated.
     */
    private DrarozaConfig() {}

    /** An item requirement: item id or tag literal ({@code #tag}) + count. */
    public record Cost(String item, int count) {}

    // ---- Founding -----------------------------------------------------
    public static int FOUNDING_COFOUNDERS_REQUIRED = 0;
    /**
     * This is in minutes, unlike most durations here, which are milliseconds; 120 is two hours.
     */
    public static int FOUNDING_COOLDOWN_MINUTES = 120;
    /**
     * It is off by default, and because it is not final it can be switched on at runtime without a
     * rebuild.
     */
    public static boolean FOUNDING_REQUIRES_AXE = false;
    /**
     * List.of makes this list unmodifiable, so the founding recipe can only be changed by editing
     * this literal; all four entries are plain item ids, not tags.
     */
    public static final List<Cost> FOUNDING_ITEMS = List.of(
            new Cost("tfc:metal/ingot/copper", 4),
            new Cost("minecraft:charcoal", 8),
            new Cost("tfc:powder/flux", 8),
            new Cost("minecraft:leather", 4));

    // ---- Chunks & forceload tiers ------------------------------------
    public static int BASE_CHUNKS = 12;
    public static int CHUNKS_PER_MEMBER = 4;
    // Ransom quote components.
    public static int RANSOM_BASE_GOLD = 4;
    public static int RANSOM_MONARCH_BONUS = 12;
    public static int RANSOM_OFFICER_BONUS = 4;
    /**
     * Map.of has no defined iteration order, so the tier order written here means nothing at
     * runtime; a tier missing from the map, such as colony, reads as 0 through ransomTierBonus.
     */
    public static final Map<String, Integer> RANSOM_TIER_BONUS = Map.of(
            "none", 0, "hamlet", 0, "manor", 2, "village", 4,
            "keep", 6, "castle", 8, "town", 10, "city", 12);
    /**
     * Null reads as none and any unknown tier falls back to 0, so ransomTierBonus("keep") is 6 and
     * ransomTierBonus("colony") is 0.
     */
    public static int ransomTierBonus(String tier) {
        return RANSOM_TIER_BONUS.getOrDefault(tier == null ? "none" : tier, 0);
    }
    public static int TRIBUTE_FORCED_CHUNKS = 8;
    public static int TRIBUTE_VOLUNTARY_CHUNKS = 4;
    /**
     * This is counted in days, like the delinquency thresholds further down, rather than in
     * milliseconds.
     */
    public static int ACTIVE_MEMBER_DAYS = 14;
    public static int CHUNKS_PER_SETTLEMENT = 8;
    public static int MIN_CHUNKS = 4;
    @Deprecated
    public static int FOUNDING_RADIUS = 1;
    public static int HARD_CAP = 200;
    public static boolean ADJACENCY_REQUIRED = true;
    public static int MIN_TOWN_SPACING_CHUNKS = 6;
    public static int COMMAND_RANGE_CHUNKS = 4;

    // Marches.
    public static long MARCH_DWELL_MS = 60_000;
    // Bounded contest window.
    public static long MARCH_OPEN_MS = 10 * 60_000L;

    // ---- Expansion ----------------------------------------------------
    public static int FRONTIER_RADIUS = 10;
    public static int FRONTIER_MULTIPLIER = 2;
    public static final List<Cost> CLAIM_BASE_COST = List.of(new Cost("#minecraft:logs", 12));
    // Capital patch radius by settlement tier.
    public static final Map<String, Integer> CAPITAL_RADIUS_BY_TIER = Map.of(
            "none", 0, "colony", 1, "hamlet", 3, "manor", 4, "village", 5,
            "keep", 6, "castle", 7, "town", 8, "city", 10);
    // Upgrade establishment requirements per tier.
    public static final Map<String, int[]> ESTABLISH_REQUIREMENTS = Map.of(
            "hamlet", new int[] {0, 1},
            "manor", new int[] {200, 1},
            "village", new int[] {500, 2},
            "keep", new int[] {1000, 3},
            "castle", new int[] {2000, 4},
            "town", new int[] {4000, 6},
            "city", new int[] {8000, 10});

    // ---- Economy ------------------------------------------------------
    public static final Map<String, Integer> CLAIM_BONUS_BY_TIER = Map.of(
            "none", 0, "hamlet", 0, "manor", 8, "village", 16,
            "keep", 24, "castle", 32, "town", 48, "city", 64);

    // ---- Upkeep & lifecycle ------------------------------------------
    public static long UPKEEP_GRACE_MS = 24L * 3600_000;
    /**
     * The four delinquency thresholds are day counts that rise from lock at 3 through decay at 7
     * and purge at 14 to dissolve at 21.
     */
    public static int DELINQUENCY_LOCK_DAYS = 3;
    /**
     * 24L * 3600_000 is 86,400,000 ms, one day; the L suffix makes the product a long, the same
     * pattern used by the grace period above.
     */
    public static long EXPANSION_LOCK_PENANCE_MS = 24L * 3600_000;
    public static int DELINQUENCY_DECAY_DAYS = 7;
    public static int DELINQUENCY_PURGE_DAYS = 14;
    public static int DELINQUENCY_DISSOLVE_DAYS = 21;

    // ---- Upgrade material costs by tier ------------------------------
    public static final Map<String, List<Cost>> UPGRADE_COST = Map.of(
            "hamlet", List.of(new Cost("#tfc:lumber", 16), new Cost("#forge:cobblestone/normal", 16)),
            "manor", List.of(new Cost("#tfc:lumber", 24), new Cost("#forge:cobblestone/normal", 32),
                    new Cost("tfc:metal/ingot/copper", 6)),
            "village", List.of(new Cost("#tfc:lumber", 32), new Cost("#forge:cobblestone/normal", 48),
                    new Cost("#kubejs:bronze_ingots", 8), new Cost("tfc:food/wheat_bread", 16)),
            "keep", List.of(new Cost("#tfc:lumber", 48), new Cost("#forge:cobblestone/normal", 64),
                    new Cost("tfc:metal/ingot/wrought_iron", 16), new Cost("tfc:food/wheat_bread", 24)),
            "castle", List.of(new Cost("#forge:cobblestone/normal", 96),
                    new Cost("tfc:metal/ingot/wrought_iron", 32)),
            "town", List.of(new Cost("#forge:cobblestone/normal", 128),
                    new Cost("tfc:metal/ingot/wrought_iron", 48)),
            "city", List.of(new Cost("#forge:cobblestone/normal", 192),
                    new Cost("tfc:metal/ingot/wrought_iron", 64)));

    /**
     * This map has no colony entry, so forceloads("colony") returns 0 even though colony has a
     * capital radius of 1.
     */
    public static final Map<String, Integer> FORCELOAD_BY_TIER = Map.of(
            "none", 0, "hamlet", 1, "manor", 2, "village", 3, "keep", 4,
            "castle", 6, "town", 8, "city", 10);

    // ---- War combat ---------------------------------------------------
    public static int WAR_WIN_SCORE = 4000;
    public static int WAR_KILL_SCORE = 60;
    public static int WAR_LEGACY_KILL_SCORE = 100;
    public static int WAR_OCCUPY_TICK_SCORE = 1;
    // Contest territory scoring.
    public static int CONTEST_SCORE = 4;
    /**
     * With CONTEST_SCORE at 4, this cap of 120 is reached after thirty scoring steps.
     */
    public static int CONTEST_SCORE_CAP = 120;
    public static int CONTEST_MAX_FRIENDLY_NEIGHBOURS = 6;
    // Occupation scoring limits.
    public static int WAR_OCCUPY_MAX_SCORED = 4;
    public static int WAR_OCCUPY_SEAT_RADIUS_CHUNKS = 8;
    public static int WAR_OCCUPY_MIN_MOVE_BLOCKS = 16;
    public static long WAR_OCCUPY_IDLE_MS = 60_000;
    /**
     * 20 * 60_000 is worked out in int arithmetic as 1,200,000 and then widened to long on
     * assignment, well below the int limit.
     */
    public static long CAPTURE_HOLD_MS = 20 * 60_000;
    public static long SIEGE_NOTICE_MS = 15 * 60_000;
    public static int CAPTURE_DRAIN_RATIO = 2;
    public static int CAPTURE_RADIUS_CHUNKS = 1;
    public static int CAPTURE_Y_BAND = 24;
    public static int CAPTURE_MIN_ATTACKERS = 2;
    public static int CAPTURE_MIN_CAP_INDEX = 2;
    public static long CAPTURE_TICK_MAX_MS = 15_000;
    /**
     * These two bases and CAPTURE_TIER_STEP are the inputs to captureValue below.
     */
    public static int CAPTURE_CAPITAL_BASE = 1200;
    public static int CAPTURE_SEAT_BASE = 400;
    public static int CAPTURE_TIER_STEP = 100;
    // War-end decision margin.
    public static int WAR_DECISION_MARGIN = 200;
    // Humiliation gate, as a percentage.
    public static int WAR_HUMILIATE_MARGIN_PCT = 60;

    // ---- Scheduling & phases -----------------------------------------
    public static long WAR_MUSTER_MS = 24L * 3600_000;
    /**
     * This is eight hours, while the muster phase above is a full day.
     */
    public static long WAR_CAMPAIGN_MS = 8L * 3600_000;
    public static long REBELLION_COOLDOWN_MS = 48L * 3600_000;
    public static long WAR_MUSTER_PROOF_MS = 20L * 60_000;
    public static int WAR_MAX_EXTENSIONS = 2;
    // Presence accrual: cap on a single tick delta.
    public static long WAR_PRESENCE_TICK_MAX_MS = 15_000;
    public static int GATE_HP_WOOD = 3;
    public static int GATE_HP_COPPER = 5;
    public static int GATE_HP_IRON = 8;
    /**
     * It is a double, so a fractional number of seconds can be set.
     */
    public static double GATE_CUT_SECONDS = 1.0;
    public static int GATE_BLAST_DAMAGE = 12;
    public static long GATE_MEMORY_MS = 30L * 60_000;

    // ---- Levies --------------------------------------------------------
    public static int RECRUITS_PER_PLAYER = 30;
    public static int REALM_ARMY_BASE = 30;
    public static int REALM_ARMY_PER_TIER = 20;

    // ---- Alliances ------------------------------------------------------
    public static long CALL_TO_ARMS_ANSWER_MS = 12L * 3600_000;
    /**
     * 7L * 24 * 3600_000 is 604,800,000 ms, one week; the three-day values such as TRUCE_MS follow
     * the same pattern and come to 259,200,000 ms.
     */
    public static long FORSWORN_MS = 7L * 24 * 3600_000;
    public static int ALLY_KILL_SCORE = 36;
    public static int WAR_MAX_ALLIES_PER_SIDE = 3;
    public static long TRUCE_MS = 3L * 24 * 3600_000;
    // Limits on concurrent wars.
    public static int MAX_OFFENSIVE_WARS = 2;
    public static int MAX_DEFENSIVE_WARS = 3;
    public static int MAX_BESET_WEIGHT = 12;

    // ---- Charter Council ----------------------------------------------
    public static int COUNCIL_MIN_SIZE = 3;
    public static long COUNCIL_SITTING_MS = 20L * 60_000;
    public static long COUNCIL_WRIT_MS = 30L * 60_000;
    public static long COUNCIL_REFUSAL_MS = 120L * 60_000;

    // ---- Vigil ---------------------------------------------------------
    public static int VIGIL_LENGTH_H = 3;
    /**
     * The vigil length above is in hours, while this cooldown is in milliseconds and is one week.
     */
    public static long VIGIL_CHANGE_COOLDOWN_MS = 7L * 24 * 3600_000;

    // ---- Homage --------------------------------------------------------
    public static long HOMAGE_HOLD_MS = 20_000;
    public static long HOMAGE_LIEGE_ABSENT_MS = 3L * 24 * 3600_000;
    public static long HOMAGE_REALM_ABSENT_MS = 7L * 24 * 3600_000;
    public static long INTERREGNUM_MS = 7L * 24 * 3600_000;
    public static long NEW_REALM_PROTECTION_MS = 3L * 24 * 3600_000;

    // ---- Losses --------------------------------------------------------
    public static int WAR_DECLARATION_BASE_GOLD = 4;
    public static int INDEMNITY_GOLD = 12;
    public static long TERMS_OFFER_MS = 48L * 3600_000;
    public static int MANUMISSION_MIN_GOLD = 16;
    public static int INDEMNITY_TIER_GOLD = 2;

    // ---- Siege combat --------------------------------------------------
    public static int WAR_PICKAXE_BREAK_SECONDS = 30;
    public static int WAR_AXE_BREAK_SECONDS = 20;
    public static long REPAIR_COOLING_MS = 3_000;
    public static long REPAIR_AFTERMATH_MS = 24L * 3600_000;
    public static long BREACH_HOLD_MS = 90_000;
    public static int BREACH_RADIUS = 6;
    // Siegeworks & supply.
    public static int SUPPLY_REACH_CHUNKS = 2;
    /**
     * It is a double, unlike SUPPLY_REACH_CHUNKS above, which is a whole chunk count.
     */
    public static double SUPPLY_CART_RANGE = 24.0;

    // ---- Peace slate ---------------------------------------------------
    public static int PEACE_BUDGET_MAX = 100;
    public static int PEACE_PRICE_CEDE = 6;
    public static int PEACE_PRICE_HOSTAGE = 20;
    public static int PEACE_PRICE_FEALTY = 75;
    public static int PEACE_PRICE_RELEASE = 45;
    /**
     * It is a float fraction, not an integer percentage like WAR_HUMILIATE_MARGIN_PCT; 0.75f is
     * three quarters.
     */
    public static float PEACE_FEALTY_FLOOR = 0.75f;
    public static long PEACE_HOSTAGE_MS = 7L * 24 * 3600_000;
    public static long PEACE_FORFEIT_MS = 3L * 3600_000;
    // Humiliation terms.
    public static long HUMILIATION_TERM_MS = 3L * 24 * 3600_000;
    public static int HUMILIATION_INDEMNITY_CHUNKS = 8;
    public static int HUMILIATION_INDEMNITY_DIVISOR = 4;
    public static long HUMILIATION_IRONS_MS = 30L * 60_000;

    // ---- Exhaustion -----------------------------------------------------
    public static int EXHAUSTION_PER_HOUR = 14;
    public static int EXHAUSTION_PER_LOSS = 4;
    public static int EXHAUSTION_WEARY_FLOOR = 40;
    public static int EXHAUSTION_TRUCE = 85;
    public static long EXHAUSTION_MAX_STEP_MS = 15L * 60_000;
    public static float WEARINESS_LOYALTY_PER_PASS = 0.03f;

    // ---- Parley --------------------------------------------------------
    public static long PARLEY_WINDOW_MS = 10L * 60_000;
    public static long PARLEY_COOLDOWN_MS = 15L * 60_000;
    /**
     * 2000 is half of WAR_WIN_SCORE.
     */
    public static int PARLEY_SCORE_LOCK = 2000;
    public static long WHITE_PEACE_TRUCE_MS = 12L * 3600_000;
    public static long ALLIANCE_BREAK_COOLING_MS = 48L * 3600_000;
    public static long CAPITAL_MOVE_COOLDOWN_MS = 48L * 3600_000;

    // ---- Fealty & crown offers -----------------------------------------
    public static long FEALTY_OFFER_TTL_MS = 48L * 3600_000;
    public static long FEALTY_RENOUNCE_COOLDOWN_MS = 72L * 3600_000;
    public static long CROWN_OFFER_TTL_MS = 48L * 3600_000;

    // ---- Combat tag, proclamations, rumours ----------------------------
    public static long COMBAT_TAG_MS = 30_000;
    public static long PROCLAIM_COOLDOWN_MS = 30L * 60_000;
    public static int PROCLAIM_MAX_CHARS = 256;
    // Camp-rumour radii.
    public static int CAMP_RUMOUR_FAR = 384;
    public static int CAMP_RUMOUR_NEAR = 128;

    // ---- Homelands, colonies, keepsakes, feasts --------------------------
    public static int HOMELAND_CHOICES = 3;
    public static long HOMELAND_COOLDOWN_MS = 10L * 3600_000;
    public static int COLONY_COST_MULTIPLIER = 2;
    public static int COLONY_MIN_DISTANCE_CHUNKS = 16;
    public static int COLONY_ESTABLISH_BLOCKS = 100;
    public static int COLONY_PENDING_MAX = 1;
    public static int KEEPSAKE_SLOTS = 2;
    // Feasts: coin, duration, cooldown and attendance time.
    public static int FEAST_COIN = 512;
    public static long FEAST_MS = 30L * 60_000;
    public static long FEAST_COOLDOWN_MS = 3L * 24 * 3600_000;
    /**
     * This is in seconds, not milliseconds like FEAST_MS; 300 is five minutes.
     */
    public static int FEAST_ATTEND_SECONDS = 300;

    // ---- Rally ----------------------------------------------------------
    public static int RALLY_RANGE_CHUNKS = 12;
    public static long RALLY_WINDOW_MS = 60_000;
    public static int RALLY_CONTEST_BLOCKS = 24;
    public static int CMD_REACH = 128;
    public static int SIEGE_REACH = 192;
    public static long SIEGE_OFFLINE_END_MS = 10L * 60_000;
    public static int SIEGE_ARCHER_LINE = 44;
    public static long SIEGE_MUSTER_TIMEOUT_MS = 90_000;
    public static int POST_MAX = 9;
    public static boolean RECRUITS_CONTEST = true;
    public static long CONTEST_NAG_MS = 10_000;

    // ---- War-music cadence ----------------------------------------------
    public static long WAR_MUSIC_GAP_MS = 4L * 60_000;

    // ---- Coin raised by settlement tier ----------------------------------
    public static int RAISE_COIN_VILLAGE = 128;
    /**
     * From keep upward each tier doubles the one before, giving 1024, 2048, 4096 and 8192; the
     * village value of 128 is an eighth of the keep value.
     */
    public static int RAISE_COIN_KEEP = 1024;
    public static int RAISE_COIN_CASTLE = 2048;
    public static int RAISE_COIN_TOWN = 4096;
    public static int RAISE_COIN_CITY = 8192;

    /**
     * Only village and higher tiers raise coin; none, colony, hamlet, manor and any unknown tier
     * return 0, so raiseCoin("manor") is 0 and raiseCoin("town") is 4096.
     */
    public static int raiseCoin(String tier) {
        // A switch on a null String throws NullPointerException, so null has to be handled before
        // the switch.
        if (tier == null) {
            return 0;
        }
        switch (tier) {
            case "village":
                return RAISE_COIN_VILLAGE;
            case "keep":
                return RAISE_COIN_KEEP;
            case "castle":
                return RAISE_COIN_CASTLE;
            case "town":
                return RAISE_COIN_TOWN;
            case "city":
                return RAISE_COIN_CITY;
            default:
                return 0;
        }
    }

    /** Capture value: flat base plus a per-cap-index step. */
    public static int captureValue(boolean capital, int capIndex) {
        // A capital starts from 1200 and any other seat from 400.
        int base = capital ? CAPTURE_CAPITAL_BASE : CAPTURE_SEAT_BASE;
        // Math.max clamps a negative capIndex to 0, so captureValue(false, -2) is the bare 400,
        // while captureValue(true, 3) is 1200 + 100 × 3 = 1500.
        return base + CAPTURE_TIER_STEP * Math.max(0, capIndex);
    }

    // ---- Per-tier lookups ----------------------------------------------
    public static int capitalRadius(String tier) {
        // Unlike the other lookups, an unknown tier defaults to 3 here rather than 0, while null
        // still maps to none and gives 0; so capitalRadius("bogus") is 3 and capitalRadius(null)
        // is 0.
        return CAPITAL_RADIUS_BY_TIER.getOrDefault(tier == null ? "none" : tier, 3);
    }

    /**
     * Null, colony and any unknown tier all give 0, while "castle" gives 6.
     */
    public static int forceloads(String tier) {
        return FORCELOAD_BY_TIER.getOrDefault(tier == null ? "none" : tier, 0);
    }

    /**
     * Null and unknown tiers give 0, colony included because the bonus table has no entry for it;
     * claimBonus("town") is 48.
     */
    public static int claimBonus(String tier) {
        return CLAIM_BONUS_BY_TIER.getOrDefault(tier == null ? "none" : tier, 0);
    }

}
