package com.draroza.combat;

import com.draroza.core.DrarozaConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks recent breach shots. Each recorded impact opens a breach around its point for
 * {@code DrarozaConfig.BREACH_HOLD_MS}; {@link #hot} reports whether a position lies inside an
 * open breach and for how much longer.
 */
public final class Breaches {
    private Breaches() {
    }

    private record Shot(String dim, double x, double y, double z, long at) {
    }

    private static final Deque<Shot> SHOTS = new ArrayDeque<>();
    private static final int CAP = 4096;

    /** Record a breach shot impact at {@code at}. Server-side only. */
    public static void record(Level level, Vec3 at) {
        if (level == null || at == null || level.m_5776_())
            return;
        long now = System.currentTimeMillis();
        // Pruning before the cap check frees expired slots first, so the cap evicts the oldest
        // live shot only when 4096 shots are open at once.
        prune(now);
        if (SHOTS.size() >= CAP)
            SHOTS.pollFirst();
        SHOTS.addLast(new Shot(level.m_46472_().m_135782_().toString(), at.f_82479_, at.f_82480_, at.f_82481_, now));
    }

    /**
     * @return 0 if {@code pos} is outside every open breach, otherwise the remaining breach time in
     *         ms.
     */
    public static long hot(Level level, BlockPos pos) {
        if (level == null || pos == null || SHOTS.isEmpty())
            return 0L;
        long now = System.currentTimeMillis();
        prune(now);
        String dim = level.m_46472_().m_135782_().toString();
        double r = DrarozaConfig.BREACH_RADIUS;
        double r2 = r * r;
        // Distances are measured from the block centre: a shot at x 10.0 is 0.5 from block x 10 on
        // that axis.
        double px = pos.m_123341_() + 0.5, py = pos.m_123342_() + 0.5, pz = pos.m_123343_() + 0.5;
        long newest = 0L;
        for (Shot s : SHOTS) {
            if (!s.dim().equals(dim))
                continue;
            double dx = s.x() - px, dy = s.y() - py, dz = s.z() - pz;
            if (dx * dx + dy * dy + dz * dz <= r2 && s.at() > newest)
                newest = s.at();
        }
        // Shot times are wall-clock millis, so 0 can only mean no shot in this dimension covered
        // the position.
        if (newest == 0L)
            return 0L;
        // Overlapping breaches are not summed; the newest covering shot sets the time. Example:
        // hold 5000 ms, shot 1200 ms ago, returns 3800.
        return Math.max(0L, newest + DrarozaConfig.BREACH_HOLD_MS - now);
    }

    /** Drops expired shots from the front; shots are stored oldest first. */
    private static void prune(long now) {
        Iterator<Shot> it = SHOTS.iterator();
        // Stopping at the first unexpired shot relies on shots being appended in time order. A
        // shot exactly BREACH_HOLD_MS old is kept.
        while (it.hasNext() && now - it.next().at() > DrarozaConfig.BREACH_HOLD_MS) {
            it.remove();
        }
    }
}
