// Stand-in for Minecraft 1.20.1: net.minecraft.util.Mth (only what Draroza calls).
package net.minecraft.util;

public class Mth {
    /** floor(double) */
    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** sqrt(float) */
    public static float m_14116_(float v) {
        return (float) Math.sqrt(v);
    }

    /** atan2(y, x) */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** wrapDegrees(float): the same angle in [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
