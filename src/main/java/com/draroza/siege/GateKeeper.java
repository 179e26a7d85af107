package com.draroza.siege;

import com.draroza.command.Orders;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Opens a gate for friendly traffic and shuts it when foes come near: a friend in the gateway
 * or heading for it holds it open, a foe within range shuts it, and an empty gate closes once
 * its hold time has passed.
 */
public final class GateKeeper {

    private GateKeeper() {}

    /** How close a friend heading for the gate must be to have it opened. */
    public static final double NEAR = 6.0;
    /** How far ahead a friend's heading is checked for the gate. */
    public static final int LOOK_AHEAD = 10;

    /** Per-gate state kept between sweeps. */
    public static final class Watch {
        /** Time until which the gate stays open with nobody passing. */
        public long holdUntil;
        /** Whether the last sweep asked for the gate to be open. */
        public boolean wantOpen;
        /** Opened by us, so we may close it again. */
        public boolean mine;
        /** Why the gate is shut; empty while it is open. */
        public String why = "";
    }

    /** @return whether this gate is open for foot traffic this tick. */
    public static boolean sweep(ServerLevel l, long[] way, List<? extends net.minecraft.world.entity.Mob> friends,
                                List<? extends LivingEntity> foes, int range, long shutMs, Watch w, long now,
                                Vec3 inside) {
        // An empty way, or a gate reported as not standing, is never opened; wantOpen is cleared
        // so the next sweep does not treat it as up.
        if (way.length == 0 || !GateWorks.standing(l, way)) { w.wantOpen = false; w.why = "down"; return false; }

        Mob inArch = null; boolean heading = false;
        for (var m : friends) {
            if (!m.m_6084_()) continue;
            // The first live friend in the arch ends the scan, so heading is not checked for
            // friends after him.
            if (GateWorks.inArch(m, way)) { inArch = m; break; }
            if (!heading && GateWorks.near(m, way, NEAR)
                    && GateWorks.heading(m, way, LOOK_AHEAD)) heading = true;
        }

        // A live foe within range horizontally and 12 blocks vertically of the gate centre.
        boolean inRange = false;
        // A range of 0 or less turns the foe check off.
        if (range > 0) {
            Vec3 c = GateWorks.centre(way);
            // Cast to double before squaring so a large range cannot overflow int.
            double r2 = (double) range * range;
            for (var f : foes) {
                if (!f.m_6084_()) continue;
                double dx = f.m_20185_() - c.f_82479_;
                double dz = f.m_20189_() - c.f_82481_;
                if (dx * dx + dz * dz <= r2 && Math.abs(f.m_20186_() - c.f_82480_) <= 12) { inRange = true; break; }
            }
        }
        // Last sweep's wantOpen counts as up, so a gate still opening is treated as open.
        boolean up = GateWorks.fullyOpen(l, way) || w.wantOpen;
        // A friend in the gateway keeps it open, unless it is not open and a foe is near.
        boolean occupied = inArch != null && (up || !inRange);
        // A friend in the arch of a gate that is not up, with a foe near, is pushed back inside
        // rather than let through.
        if (inArch != null && !occupied) {
            pushBack(l, way, inArch, inside, true);
            inArch = null;
        }
        boolean open;
        // The order sets priority: a friend in the arch beats a foe, a foe beats a friend heading
        // in, and otherwise the gate stays open until holdUntil.
        if (occupied) { open = true; w.holdUntil = now + shutMs; w.why = ""; }
        else if (inRange) { open = false; w.holdUntil = 0; w.why = "a foe within " + range; }
        else if (heading) { open = true; w.holdUntil = now + shutMs; w.why = ""; }
        else { open = now < w.holdUntil; w.why = open ? "" : "nobody passing"; }

        w.wantOpen = open;
        // mine is set only when drive reports that it acted, so a gate opened by others is not
        // shut for want of traffic. A gate with a foe near is shut either way.
        if (open) { if (GateWorks.drive(l, way, true)) w.mine = true; }
        else if (w.mine || inRange) {
            GateWorks.drive(l, way, false);
            // mine stays true until the gate is no longer raised, so the close is retried on the
            // next sweep.
            if (!GateWorks.raised(l, way)) w.mine = false;
        }
        return open;
    }

    /** Push a foe in the gateway out, away from {@code inside}. */
    public static void throwOut(ServerLevel l, long[] way, Mob foe, Vec3 inside) {
        pushBack(l, way, foe, inside, false);
    }

    /**
     * Move a mob two to four blocks out of the gateway along its passage axis, away from
     * {@code inside} or, if {@code in}, towards it; if there is no footing, just shove it.
     */
    static void pushBack(ServerLevel l, long[] way, Mob mob, Vec3 inside, boolean in) {
        Vec3 c = GateWorks.centre(way);
        Direction.Axis axis = GateWorks.passAxis(way);
        // The push runs only along the passage axis; the other component stays 0.
        double sx = axis == Direction.Axis.X ? Math.signum(c.f_82479_ - inside.f_82479_) : 0;
        double sz = axis == Direction.Axis.Z ? Math.signum(c.f_82481_ - inside.f_82481_) : 0;
        if (in) { sx = -sx; sz = -sz; }
        // If inside is level with the centre on that axis, signum gives 0 and the push falls back
        // to +z.
        if (sx == 0 && sz == 0) sz = 1;
        // Tries 2, 3, then 4 blocks out and uses the first column with footing.
        for (int d = 2; d <= 4; d++) {
            int x = (int) Math.floor(c.f_82479_ + sx * d), z = (int) Math.floor(c.f_82481_ + sz * d);
            int y = Orders.footing(l, x, z, mob.m_146904_());
            if (y == Orders.NO_FOOTING) continue;
            mob.m_21573_().m_26573_();
            mob.m_6021_(x + 0.5, y, z + 0.5);
            mob.m_20334_(sx * 0.2, 0.1, sz * 0.2);
            return;
        }
        // No ground to put him on: at least shove him along.
        mob.m_21573_().m_26573_();
        // This shove is twice the nudge given after a landing (0.4 against 0.2).
        mob.m_20334_(sx * 0.4, 0.2, sz * 0.4);
    }
}
