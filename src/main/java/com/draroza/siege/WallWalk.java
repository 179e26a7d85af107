package com.draroza.siege;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Walls and gates as the soldier's world. Waypoints are {@link BlockPos} standing spots; men walk them in order
 *  and engage what they meet on the way. Pure movement policy plus a handful of tunables. */
public final class WallWalk {
    private WallWalk() {}

    /** How walking patrols are walked. */
    public enum Mode {
        /** Round and round the waypoints, in order. */
        LOOP("loop"),
        /** Out along them and back again. */
        PATROL("there and back"),
        /** No walking; stand at one spot along the line. */
        HOLD("hold");

        public final String label;
        Mode(String label) { this.label = label; }
    }

    /** Engage no further than this for archers (line of sight still gates). */
    public static final double SHOT = 40;
    /** Engage no further than this for men-at-arms. */
    public static final double ON_WALL = 4;

    /** One man's progress along the waypoints. */
    public static final class State {
        /** Waypoint the man is walking toward (walk mode). */
        public int leg = -1;
        /** +1 heading forward along the line, -1 heading back (PATROL's there-and-back). */
        public int dir = 1;
        /** Time the current leg was started (stuck guard). */
        public long since;
    }

    /**
     * Where this man stands for walking waypoints. LOOP walks them in order and cycles when the list loops;
     * PATROL goes out along them and back (it does not assume the list wraps); HOLD returns the spot the man
     * should stand at, spread along the line. With no waypoints the man stays where he is.
     */
    public static BlockPos next(Mob man, List<BlockPos> pts, boolean loop, Mode mode, int slot, int of, State s, long now) {
        int n = pts.size();
        if (n == 0) return man.m_20183_();
        if (n == 1) return pts.get(0);
        if (mode == Mode.HOLD) {
            // With of = 5 waypoints and of = 2 men, slot 0 stands at round(0.5*4/2) = 1 and slot 1
            // at round(1.5*4/2) = 3. A lone holder takes the middle one; the clamp keeps any slot
            // inside the list.
            int i = of <= 1 ? n / 2 : (int) Math.round((slot + 0.5) * (n - 1) / of);
            return pts.get(Math.max(0, Math.min(n - 1, i)));
        }
        // Runs again if the list shrank under a stored leg. The long cast keeps slot*n from
        // overflowing; with n = 6 and of = 3, slot 2 starts at leg 4. Odd slots start walking
        // backward.
        if (s.leg < 0 || s.leg >= n) {                           // first walk: spread along the line by slot
            s.leg = Math.min(n - 1, (int) ((long) slot * n / Math.max(1, of)));
            s.dir = (slot & 1) == 0 ? 1 : -1;
            s.since = now;
        }
        BlockPos at = pts.get(s.leg);
        // Measured to the block's centre on x and z, with a separate 2.5-block band on height.
        boolean there = Math.hypot(man.m_20185_() - (at.m_123341_() + 0.5), man.m_20189_() - (at.m_123343_() + 0.5)) <= ARRIVED
            && Math.abs(man.m_20186_() - at.m_123342_()) <= 2.5;
        // now must be in the same units as LEG_MS (milliseconds), or the stuck guard fires early
        // or never.
        if (there || now - s.since > LEG_MS) {                   // arrived, or wedged: aim at the next waypoint
            if (mode == Mode.LOOP && loop) {
                // floorMod lets a man with dir -1 wrap from leg 0 to n-1. LOOP without a looping
                // list falls through to there-and-back.
                s.leg = Math.floorMod(s.leg + s.dir, n);
            } else {
                int to = s.leg + s.dir;                          // past an end: turn and walk back
                // At leg n-1 with dir +1 the target n is out of range, so dir becomes -1 and the
                // target is n-2.
                if (to < 0 || to >= n) { s.dir = -s.dir; to = s.leg + s.dir; }
                s.leg = Math.max(0, Math.min(n - 1, to));
            }
            s.since = now;
        }
        return pts.get(s.leg);
    }

    private static final long LEG_MS = 20000;                 // give up on a leg after this and aim at the next
    private static final double ARRIVED = 1.6;                // within this of a waypoint counts as reached

    /** The nearest foe within this man's range, or null. Archers reach far and need line of sight; men-at-arms
     *  only come to melee and skip foes more than 2.5 blocks above or below them. */
    public static LivingEntity engage(Mob man, List<? extends LivingEntity> foes, boolean archer) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        double reach = archer ? SHOT : ON_WALL;
        for (LivingEntity f : foes) {
            if (!f.m_6084_()) continue;
            double d = man.m_20270_(f);
            // Strict "less than" keeps the first foe found on equal distances. The range test runs
            // before the costlier line-of-sight check.
            if (d > reach || d >= bestD) continue;
            if (archer) { if (!man.m_142582_(f)) continue; }
            else if (Math.abs(f.m_20186_() - man.m_20186_()) > 2.5) continue;
            best = f; bestD = d;
        }
        return best;
    }

    /** Is a point within reach of any waypoint (and within 2.5 blocks of its height)? */
    public static boolean onWalk(List<BlockPos> pts, double x, double y, double z, double reach) {
        for (BlockPos p : pts)
            if (Math.hypot(x - (p.m_123341_() + 0.5), z - (p.m_123343_() + 0.5)) <= reach && Math.abs(y - p.m_123342_()) <= 2.5) return true;
        return false;
    }
}
