package com.draroza.camps;

/**
 * How big a camp is: its label, the block count it takes to reach the tier, and the size of its
 * garrison.
 */
public enum CampTier {
    OUTPOST ("Outpost",    0,    2,  3),
    CAMP    ("Camp",     150,    4,  6),
    FORT    ("Fort",     550,    7, 10),
    STRONGHOLD("Stronghold", 1200,  12, 16);

    public final String label;
    /** Built blocks needed to reach this tier; see {@link #ofBlocks(int)}. */
    public final int minBlocks;
    public final int garrisonMin;
    public final int garrisonMax;

    CampTier(String label, int minBlocks, int garrisonMin, int garrisonMax) {
        this.label = label;
        this.minBlocks = minBlocks;
        this.garrisonMin = garrisonMin;
        this.garrisonMax = garrisonMax;
    }

    public static CampTier ofBlocks(int blocks) {
        CampTier best = OUTPOST;
        // Keeps the last tier whose threshold is met, which relies on the tiers being declared in
        // rising order. 600 blocks gives FORT. A negative count stays OUTPOST.
        for (CampTier t : values()) if (blocks >= t.minBlocks) best = t;
        return best;
    }

    /**
     * What a camp is: by its built volume once that is known, otherwise by its tier size or, failing
     * that, its footprint.
     */
    public static CampTier of(Camp c) {
        if (c.volume > 0) return ofBlocks(c.volume);
        int f = c.tierSize > 0 ? c.tierSize : c.footprint;
        // The footprint route never yields STRONGHOLD. Only a built volume of 1200 or more reaches
        // it.
        if (f >= CampConfig.TIER_LARGE_FOOTPRINT) return FORT;
        if (f >= CampConfig.TIER_MEDIUM_FOOTPRINT) return CAMP;
        return OUTPOST;
    }
}
