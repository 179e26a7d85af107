/*
 * Caps a requested palette table size at MAX (256), logging the first oversize request through the
 * given PerfFix.
 */
package com.draroza.core;

public final class PaletteStart {
    public static final int MAX = 256;

    private PaletteStart() {}

    public static int capacity(int requested, PerfFix fix) {
        if (requested <= MAX) return requested;
        fix.live("skipped a {}-entry table", requested);
        return MAX;
    }
}
