// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.CraterDeformer (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class CraterDeformer {

    /** Crater radius in blocks for an explosion of this power, before the configured multiplier. */
    public static double calculateRadius(float power) {
        return Math.max(0.0, power) * 1.25;
    }
}
