// Stand-in for the Recruits mod: com.talhanation.recruits.entities.IRangedRecruit (only what Draroza calls).
package com.talhanation.recruits.entities;

/** A recruit that shoots; the aiming helpers it shoots with. Distances are squared, as Entity#distanceToSqr gives them. */
public interface IRangedRecruit {

    /** Extra upward aim for range: nothing within {@code near} blocks, then a rise of 1 in {@code 10 * per} per block. */
    static double getAngleDistanceModifier(double distanceSqr, int per, int near) {
        double d = Math.sqrt(distanceSqr);
        return d <= near ? 0.0 : (d - near) / (per * 10.0);
    }

    /** Aim correction, in hundredths, for a target {@code dy} blocks above (negative: below). */
    static double getAngleHeightModifier(double distanceSqr, double dy, double factor) {
        return -dy * factor;
    }

    /** Extra launch force for range, growing with distance, at most {@code base}. */
    static float getForceDistanceModifier(double distanceSqr, double base) {
        return (float) Math.min(base, Math.sqrt(distanceSqr) / 50.0 * base);
    }
}
