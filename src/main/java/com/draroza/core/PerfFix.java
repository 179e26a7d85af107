/*
 * Names each performance fix with a log label and logs, once per constant, that the fix took
 * effect.
 */
package com.draroza.core;

import com.draroza.Draroza;

public enum PerfFix {
    RADIUM_PALETTE("Radium palette"),
    RADIUM_COMPACT("Radium compact"),
    VANILLA_MAP("vanilla map"),
    SAVE_COOLDOWN("chunk save cooldown"),
    REAL_WORLD_LAYERS("TFC Real World layer ids"),
    TFE_SPAWN_MAP("TFE spawn climate"),
    REGROWTH_CHUNKS("Regrowing Forests spread"),
    TFE_WATER_CHUNKS("TFE berry water"),
    VOLCANO_CHUNKS("TFC Volcanoes tremor"),
    ANTIXRAY_PALETTE("AntiXray palette");

    private final String label;
    /**
     * Set by the first live call on this constant, after which both live overloads return
     * silently.
     */
    private volatile boolean told;

    PerfFix(String label) {
        this.label = label;
    }

    public void live(String what) {
        if (told) return;
        told = true;
        Draroza.LOGGER.info("[Draroza] perf fix live ({}): {}.", label, what);
    }

    public void live(String what, long n) {
        if (told) return;
        told = true;
        // The label and text form the format string, so a {} inside what receives n, as in
        // PaletteStart's "skipped a {}-entry table".
        Draroza.LOGGER.info("[Draroza] perf fix live (" + label + "): " + what + ".", n);
    }
}
