package com.draroza.siege;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/**
 * Where wounded men go to get dressed, and when.
 *
 * <p>Rate-limited: a man near the rally point heals one point at most once
 * every {@link #DRESS_MS} milliseconds.
 */
public final class Rally {
    public static final long DRESS_MS = 4_000L;
    public static final double NEAR = 5.0D;

    private static final String DRESSED = "wsDressedMs";

    private Rally() {}

    /** Health below this percentage of max; a non-positive percentage never matches. */
    public static boolean below(LivingEntity e, int percent) {
        // Comparing products avoids dividing by max health. At 30 of 100 health and 30 percent,
        // 3000 < 3000 is false.
        return percent > 0 && e.m_21223_() * 100.0F < e.m_21233_() * percent;
    }

    public static boolean mended(LivingEntity e, int percent) {
        // With no guard on percent, zero or less always counts as mended.
        return e.m_21223_() * 100.0F >= e.m_21233_() * percent;
    }

    /** Where the N-th of this many stands: the rally itself for one, a ring after that. */
    public static BlockPos spot(BlockPos rally, int slot, int total) {
        if (total <= 1) return rally;
        double angle = Math.PI * 2 * slot / total;
        // The ring widens 0.25 a man from 1.5 and is capped at 4 from ten men on; four men stand
        // 2.5 out.
        double radius = Math.min(4.0D, 1.5D + total * 0.25D);
        return rally.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
            (int) Math.round(Math.sin(angle) * radius));
    }

    /** Dress a man if he is near the rally point, hurt, and the last dressing was long enough ago. */
    public static void dress(LivingEntity e, BlockPos rally, long now) {
        double d = Math.hypot(e.m_20185_() - (rally.m_123341_() + 0.5D), e.m_20189_() - (rally.m_123343_() + 0.5D));
        if (d > NEAR || e.m_21223_() >= e.m_21233_()) return;
        // A man never dressed reads 0, so his first dressing near the rally is immediate.
        long since = e.getPersistentData().m_128454_(DRESSED);
        if (now - since < DRESS_MS) return;
        e.getPersistentData().m_128356_(DRESSED, now);
        e.m_5634_(1.0F);
    }
}
