package com.draroza.camps;

import java.util.Set;

/**
 * Tunables for the camp system.
 */
@SuppressWarnings("checkstyle:VisibilityModifier")
public final class CampConfig {

    /**
     * All fields except BLOCKED_BIOMES are public and non-final, so any code may reassign them at
     * runtime, and readers see the current value. BLOCKED_BIOMES uses Set.of, which is immutable
     * and throws on a duplicate element, so a repeated id fails class initialisation. SWEEP_TICKS
     * 200 is 10 s at 20 ticks per second, the "≤10s" quoted by the pop and rebuild commands;
     * ORPHAN_SWEEP_TICKS 6,000 is 5 minutes; SITE_COOLDOWN_MS 900,000 is 15 minutes;
     * CLAIM_BUFFER_CHUNKS 3 is 48 blocks.
     */
    private CampConfig() {}

    // --- Hard caps -----------------------------------------------------------
    /** Global cap on camp records. */
    public static int GLOBAL_CAMP_CAP = 40;

    /** Global cap on camp recruits, loaded or not. */
    public static int GLOBAL_CAMP_RECRUITS = 250;

    /** Cap on camp recruits in loaded chunks. */
    public static int LOADED_CAMP_RECRUITS = 40;

    /** Build-shy radius around players, in blocks. */
    public static int BUILD_SHY_RADIUS = 96;

    // --- Locality ------------------------------------------------------------
    /** Target number of camps near each player. */
    public static int CAMPS_NEAR_PLAYER_TARGET = 2;

    /** Range of a camp's size — how many men it holds. */
    public static int CAMP_SIZE_MIN = 3, CAMP_SIZE_MAX = 6;

    /** Upper bound a camp's size may reach. */
    public static int CAMP_SIZE_HARD_MAX = 20;

    /** Footprint thresholds for the medium and large tiers, and the largest footprint. */
    public static int TIER_MEDIUM_FOOTPRINT = 13;
    public static int TIER_LARGE_FOOTPRINT = 21;
    public static int MAX_FOOTPRINT = 32;

    /** Size ranges for the small, medium and large tiers. */
    public static int SMALL_MIN = 3, SMALL_MAX = 5;
    /**
     * The tier ranges share their endpoints: small 3–5, medium 5–8, large 8–12. A size of 5 or 8
     * therefore lies in two ranges.
     */
    public static int MEDIUM_MIN = 5, MEDIUM_MAX = 8;
    /**
     * The whole tier spread of 3–12 stays below CAMP_SIZE_HARD_MAX, which is 20.
     */
    public static int LARGE_MIN = 8, LARGE_MAX = 12;

    // --- Siting --------------------------------------------------------------
    /** Distance band around a player, in blocks, in which camps are sited. */
    public static int RING_MIN = 320, RING_MAX = 1400;

    /** Never site this close to any player. */
    public static int MIN_PLAYER_DIST = 300;

    /** Minimum spacing between camps. */
    public static int MIN_CAMP_SPACING = 512;

    /** Minimum distance from any seat. */
    public static int MIN_SEAT_DIST = 256;

    /** Buffer, in chunks, kept clear around claims. */
    public static int CLAIM_BUFFER_CHUNKS = 3;

    /** Tries per siting before giving up. */
    public static int SITE_ATTEMPTS = 24;

    /** Minimum time between sitings. */
    public static long SITE_COOLDOWN_MS = 900_000L;

    /** Flatness check: sample count and allowed height spread. */
    public static int FLAT_PROBE = 4;
    public static int FLAT_TOLERANCE = 4;

    /** Maximum height above sea level for a site. */
    public static int MAX_ALTITUDE_ABOVE_SEA = 90;

    /** Clearance from sea level before a tile is "land". */
    public static int SEA_CLEARANCE = 3;

    /** Climate band a site must fall in. */
    public static float CLIMATE_MIN = -8f, CLIMATE_MAX = 34f;

    /** TFC biome ids camps may not be sited in. */
    public static final Set<String> BLOCKED_BIOMES = Set.of(
            "tfc:ocean", "tfc:ocean_reef", "tfc:deep_ocean", "tfc:deep_ocean_trench",
            "tfc:river", "tfc:lake", "tfc:mountain_lake", "tfc:volcanic_mountain_lake",
            "tfc:old_mountain_lake", "tfc:oceanic_mountain_lake",
            "tfc:volcanic_oceanic_mountain_lake", "tfc:plateau_lake",
            "tfc:shore", "tfc:tidal_flats",
            "tfc:volcanic_mountains", "tfc:volcanic_oceanic_mountains");

    // --- Tick cadence --------------------------------------------------------
    /** Main sweep period, in ticks. */
    public static int SWEEP_TICKS = 200;

    /** Orphan sweep period, in ticks. */
    public static int ORPHAN_SWEEP_TICKS = 6_000;

    // --- Repopulation and wipes ---------------------------------------------
    /** Base repopulation delay and its random jitter. */
    public static long RESPAWN_BASE_MS = 3L * 3_600_000, RESPAWN_JITTER_MS = 45L * 60_000;

    /** Extra repopulation delay per prior wipe, and the cap on the delay. */
    public static long RESPAWN_PER_WIPE_MS = 30L * 60_000, RESPAWN_MAX_MS = 8L * 3_600_000;

    /** Grace period before eviction. */
    public static long EVICT_GRACE_MS = 30L * 60_000;

    /** Age after which a camp decays. */
    public static long CAMP_DECAY_MS = 30L * 86_400_000;

    /** How close a player must come to count as having seen a camp. */
    public static int SEEN_RADIUS = 256;

    /** No repopulation while any player is within this many blocks. */
    public static int NO_POP_RADIUS = 48;

    /** Player radius considered when evicting. */
    public static int EVICT_NEARBY_RADIUS = 128;

    /** Minimum age before a ghost is reconciled. */
    public static long RECONCILE_SETTLE_MS = 30_000;

    /** Consecutive confirmations before a ghost's slot is reclaimed. */
    public static int RECONCILE_STRIKES = 3;

    /** Chance that a camp is hostile when sited. */
    public static double HOSTILE_AT_BIRTH = 0.3;

    /** Resting aggression for hostile and neutral camps. */
    public static int AGGRO_HOSTILE = 1, AGGRO_NEUTRAL = 0;

    /** Aggression of a camp that has yielded. */
    public static int AGGRO_YIELDED = 3;

    // --- Surrender, ransom, captivity ---------------------------------------
    /** Below this HP fraction a man yields instead of fighting on. */
    public static float SURRENDER_HP_FRACTION = 0.2f;

    /** Last-stand count for surrender. */
    public static int SURRENDER_LAST_STAND = 2;

    /** Ransom multiplier. */
    public static int RANSOM_MULT = 3;

    /** Loyalty and personality given to captives. */
    public static float CAPTIVE_LOYALTY = 34f;
    public static String CAPTIVE_PERSONALITY = "cynical";

    /** Price premiums for camp men and bandits. */
    public static int CAMP_PREMIUM = 2, BANDIT_PREMIUM = 6;

    // --- Building ------------------------------------------------------------
    /** Build radius around the camp centre. */
    public static int BUILD_RADIUS = 5;

    /** Number of shelters built. */
    public static int SHELTERS = 3;

    /** Fence posts and torches placed. */
    public static int FENCE_POSTS = 6, TORCHES = 2;

    /** Distance band from the camp centre in which men spawn. */
    public static int SPAWN_RING_MIN = 6, SPAWN_RING_MAX = 14;

    /** How far a camp's men may stray from home. */
    public static int LEASH_RADIUS = 40;

    // --- Gate routing ----------------------------------------------------------
    /** Gate check period, look-ahead and proximity. */
    public static int GATE_TICKS = 20, GATE_LOOK_AHEAD = 5, GATE_NEAR = 2;

    /** How long a gate is held. */
    public static long GATE_HOLD_MS = 3_000;

    // --- Defence -------------------------------------------------------------
    /** Defend radius floor, and how far above and below the camp guards follow. */
    public static int DEFEND_MIN_RADIUS = 8;
    /**
     * The vertical band runs from 8 blocks below to 24 above, 32 blocks in all.
     */
    public static int DEFEND_ABOVE = 24, DEFEND_BELOW = 8;

    /** Defend re-aim period, and the gap between defend messages. */
    public static int DEFEND_TICKS = 10;
    /**
     * DEFEND_TICKS of 10 is half a second, so a 4,000 ms message gap spans about eight re-aims.
     */
    public static long DEFEND_MESSAGE_MS = 4_000;

    /** Share of a camp's size kept as wardens, and slack. */
    public static double WARDEN_SHARE = 0.5;
    /**
     * WARDEN_SHARE is a fraction: 0.5 of a camp of size 6 is 3.0.
     */
    public static int WARDEN_SLACK = 6;

    /** Trespass radius around the camp. */
    public static int TRESPASS_RADIUS = 10;

    /** Grace before an occupier is treated as a trespasser. */
    public static long OCCUPY_GRACE_MS = 600_000;

    // --- Grudges and warrants ------------------------------------------------
    /** Grudge base length, cap and forgetting time, and how long a wanted mark lasts. */
    public static long GRUDGE_BASE_MS = 2L * 86_400_000;
    /**
     * Day-scale values keep the L suffix so the multiplication happens in long. CAMP_DECAY_MS, 30
     * × 86,400,000 = 2,592,000,000, is past the int maximum of 2,147,483,647. The cap of 14 days
     * (1,209,600,000 ms) is seven times the 2-day base of 172,800,000 ms.
     */
    public static long GRUDGE_MAX_MS = 14L * 86_400_000;
    /**
     * 7 days = 604,800,000 ms.
     */
    public static long GRUDGE_FORGET_MS = 7L * 86_400_000;
    /**
     * 3 days = 259,200,000 ms, which is 72 hours.
     */
    public static long WANTED_MS = 3L * 86_400_000;

    /** How long a raid is remembered. */
    public static long RAID_MS = 20 * 60_000;

    /** How long a tamper mark lasts. */
    public static long TAMPER_MARK_MS = 10 * 60_000;

    /** Occupation recall time. */
    public static long OCCUPY_RECALL_MS = 2 * 60_000;

    /** Warning grace before the trespass timer starts. */
    public static long OCCUPY_WARN_MS = 60_000;

    /** Radius in which a raid is hailed. */
    public static int RAID_HAIL_RADIUS = 48;

    /** Minimum number of wardens. */
    public static int WARDEN_FLOOR = 2;

    // --- Contract work -------------------------------------------------------
    /** How long a contract stays open. */
    public static long CONTRACT_MS = 2 * 3_600_000L;
    /** Base contract price. */
    public static int CONTRACT_PRICE_BASE = 24;

    // --- Fabric breaching ----------------------------------------------------
    /** Seconds needed to break fabric. */
    public static int FABRIC_BREAK_SECONDS = 6;
}
