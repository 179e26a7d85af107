package com.draroza.siege;

import com.siegemachinecompat.ai.SiegeMachineTargets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Useable;

/**
 * The engine driver. One shared tick call walks every manned, driven machine
 * toward its goal; callers appoint a driver and ask for a goal.
 *
 * <p>Driving is not assumed to work. The outcome is a status the caller must
 * handle -- {@link Status#ARRIVED}, {@link Status#STUCK} or {@link Status#NO_ROUTE}.
 */
public final class MachineDrive {

    private MachineDrive() {}

    public enum Status { BOARDING, DRIVING, ARRIVED, STUCK, NO_ROUTE }

    /** One machine driving to a goal. */
    public static final class Drive {
        public final UUID machine;
        public UUID driver;
        public final BlockPos goal;
        public final double tol;
        public List<BlockPos> path = new ArrayList<>();
        public int next;
        public Status status = Status.DRIVING;

        public final Route.Size size;
        int stall;
        int replans;
        double best = Double.MAX_VALUE;
        long asked = System.currentTimeMillis();
        long failedAt;
        BlockPos failedFrom;    // where the machine stood when the failure was recorded

        Drive(UUID machine, UUID driver, BlockPos goal, double tol, Route.Size size) {
            this.machine = machine;
            this.driver = driver;
            this.goal = goal;
            this.tol = tol;
            this.size = size;
        }
    }

    private static final Map<UUID, Drive> DRIVES = new HashMap<>();
    private static final double SPEED = 0.10D;
    private static final float TURN = 6f;
    private static final int STALL = 60;   // ticks with no progress before replanning
    private static final int REPLANS = 3;
    // Failure is remembered: a machine that recently failed from about the same place
    // keeps reporting that failure, so a caller that rebuilds its order every tick
    // gets a settled answer.
    private static final long RETRY_MS = 30_000L;
    // A drive nobody has re-asked for within this time is dropped.
    private static final long FORGOTTEN_MS = 10_000L;

    /**
     * Start (or keep) a machine driving to a place. The driver is appointed now,
     * not whenever it next happens to be seated.
     */
    public static Drive drive(ServerLevel level, Entity machine, UUID driver, BlockPos goal, double tol,
                              Route.Size size, double narrowNear) {
        final long now = System.currentTimeMillis();
        Drive old = DRIVES.get(machine.m_20148_());
        if (old != null && old.goal.equals(goal)) {
            old.driver = driver;              // the crew changed; the intent did not
            old.asked = now;
            boolean failed = old.status == Status.NO_ROUTE || old.status == Status.STUCK;
            // && binds tighter than ||, so a drive still under way is always returned as is. A
            // failed one is returned only within RETRY_MS of the failure and within 2 blocks of
            // where it failed.
            if (!failed || now - old.failedAt < RETRY_MS && old.failedFrom != null
                    && old.failedFrom.m_123333_(machine.m_20183_()) <= 2) {
                return old;                   // still going, or failed recently from about here
            }
            // otherwise plan again
        }
        // A fresh Drive resets next, stall, replans and best, so a retry starts its counting from
        // zero.
        Drive d = new Drive(machine.m_20148_(), driver, goal, tol, size);
        List<BlockPos> path = Route.plan(level, machine.m_20183_(), goal, size, tol, narrowNear);
        if (path == null) {
            failed(d, machine, Status.NO_ROUTE);
        } else {
            d.path = path;
        }
        // Stored even on NO_ROUTE, so the failure and where it happened are kept for the retry
        // window.
        DRIVES.put(machine.m_20148_(), d);
        return d;
    }

    private static void failed(Drive d, Entity machine, Status why) {
        d.status = why;
        d.failedAt = System.currentTimeMillis();
        d.failedFrom = machine.m_20183_();
    }

    public static Drive get(UUID machine) {
        return DRIVES.get(machine);
    }

    public static void stop(UUID machine) {
        DRIVES.remove(machine);
    }

    /** Whether the machine is boarding or driving. */
    public static boolean driving(UUID machine) {
        Drive d = DRIVES.get(machine);
        return d != null && (d.status == Status.DRIVING || d.status == Status.BOARDING);
    }

    /** One physics step for every machine being driven. */
    public static void tick(ServerLevel level) {
        if (DRIVES.isEmpty()) return;
        final long now = System.currentTimeMillis();
        // Iterates over a copy because drives are removed from the map inside the loop.
        for (Drive d : new ArrayList<>(DRIVES.values())) {
            // Nobody has re-asked for this in a while: the drive is abandoned, not cancelled.
            if (now - d.asked > FORGOTTEN_MS) { DRIVES.remove(d.machine); continue; }
            Entity me = level.m_8791_(d.machine);
            if (me == null) continue;          // not loaded right now; the drive survives
            if (!me.m_6084_()) { DRIVES.remove(d.machine); continue; }
            // ARRIVED, STUCK and NO_ROUTE drives stay in the map without moving until stopped,
            // forgotten or the machine dies.
            if (d.status != Status.DRIVING && d.status != Status.BOARDING) continue;
            step(level, me, d);
        }
    }

    private static void step(ServerLevel level, Entity machine, Drive d) {
        Entity rider = d.driver == null ? null : level.m_8791_(d.driver);
        // A driver that is absent, or riding something else, holds the drive at BOARDING. It
        // returns to DRIVING on the first tick the driver is seated on this machine.
        if (rider == null || rider.m_20202_() != machine) {
            // No crew at the controls yet.
            d.status = Status.BOARDING;
            return;
        }
        d.status = Status.DRIVING;

        // The driver drives; it does not also fight, ram or climb.
        SiegeMachineTargets.clearRamTarget(rider.m_20148_());
        SiegeMachineTargets.clearLadderTarget(rider.m_20148_());
        if (rider instanceof Mob mob) mob.m_6710_(null);

        // waypoints: skip the ones already underfoot
        while (d.next < d.path.size()) {
            BlockPos wp = d.path.get(d.next);
            boolean fin = d.next == d.path.size() - 1;
            double dist = Math.hypot(wp.m_123341_() + 0.5 - machine.m_20185_(),
                                     wp.m_123343_() + 0.5 - machine.m_20189_());
            // The last waypoint uses the goal tolerance less half a block, never under 0.8; tol
            // 1.5 gives 1.0. Others count as reached at 1.2. Progress is reset so it is measured
            // against the new waypoint.
            if (dist <= (fin ? Math.max(0.8, d.tol - 0.5) : 1.2)) { d.next++; d.best = Double.MAX_VALUE; d.stall = 0; }
            else break;
        }
        // An empty or used-up path arrives at once, as does being within tol of the goal itself.
        if (d.next >= d.path.size()
                || Math.hypot(d.goal.m_123341_() + 0.5 - machine.m_20185_(),
                        d.goal.m_123343_() + 0.5 - machine.m_20189_()) <= d.tol) {
            halt(machine);
            d.status = Status.ARRIVED;
            return;
        }

        BlockPos wp = d.path.get(d.next);
        double tx = wp.m_123341_() + 0.5 - machine.m_20185_();
        double tz = wp.m_123343_() + 0.5 - machine.m_20189_();
        double dist = Math.hypot(tx, tz);

        // turn toward the waypoint, a few degrees a tick
        float want = (float) (Mth.m_14136_(tz, tx) * 57.29577951308232) - 90f;
        float turn = Mth.m_14177_(want - machine.m_146908_());
        // At most TURN degrees a tick, so a 90-degree turn takes 15 ticks.
        float faced = machine.m_146908_() + Mth.m_14036_(turn, -TURN, TURN);
        // Body, head and living body-rotation together: the passenger rides the same
        // bearing as the machine.
        machine.m_146922_(faced);
        machine.m_5616_(faced);
        if (machine instanceof LivingEntity le) le.m_5618_(faced);
        if (machine instanceof Useable useable) useable.setYawDest(faced);
        rider.m_146922_(faced);
        rider.m_5616_(faced);
        if (rider instanceof LivingEntity riderLe) riderLe.m_5618_(faced);
        // The test uses the unclamped turn, so the machine stands until it faces within 40
        // degrees.
        if (Math.abs(turn) > 40f) { halt(machine); return; }   // large turn: come round before moving

        double r = Math.toRadians(faced);
        Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 velocity = fwd.m_82490_(SPEED);
        // Vertical speed is kept, so gravity still acts while driving.
        machine.m_20334_(velocity.f_82479_, machine.m_20184_().f_82480_, velocity.f_82481_);
        machine.m_6478_(MoverType.SELF, velocity);
        if (machine.f_19862_) stepUp(level, machine, fwd, d.size);
        // Pins the mob's own move target, so its movement does not pull against this push.
        still(machine);

        // stuck detection: not closer than a little while ago means the plan is wrong here
        if (dist < d.best - 0.25) { d.best = dist; d.stall = 0; }
        else if (++d.stall > STALL) {
            d.stall = 0;
            // The post-increment allows REPLANS replans; the next stall after those fails as
            // STUCK.
            if (d.replans++ >= REPLANS) { halt(machine); failed(d, machine, Status.STUCK); return; }
            // Replans pass 6.0 as the narrow-near value, not the value the caller first gave.
            List<BlockPos> np = Route.plan(level, machine.m_20183_(), d.goal, d.size, d.tol, 6.0);
            if (np == null) { halt(machine); failed(d, machine, Status.STUCK); return; }
            d.path = np;
            // The new path starts from where the machine stands, so counting restarts at its first
            // waypoint.
            d.next = 0;
            d.best = Double.MAX_VALUE;
        }
    }

    /** Climb one block when there is a step ahead with enough headroom above it. */
    private static void stepUp(ServerLevel level, Entity e, Vec3 fwd, Route.Size s) {
        double reach = e.m_20205_() / 2 + 0.4;
        // The small offset keeps a position just under a whole block from flooring one block low.
        int baseY = Mth.m_14107_(e.m_20186_() + 0.01D);
        BlockPos front = BlockPos.m_274561_(e.m_20185_() + fwd.f_82479_ * reach, baseY, e.m_20189_() + fwd.f_82481_ * reach);
        if (level.m_8055_(front).m_60812_(level, front).m_83281_()) return;  // not a step
        // The step needs clear headroom for the full machine height above it.
        for (int y = 1; y <= s.height(); y++) {
            BlockPos hi = front.m_6630_(y);
            if (!level.m_8055_(hi).m_60812_(level, hi).m_83281_()) return;   // too high for this one
        }
        // The whole box, raised one block, must fit before the machine is lifted.
        if (!level.m_45756_(e, e.m_20191_().m_82386_(0, 1.0D, 0))) return;
        e.m_6034_(e.m_20185_(), baseY + 1.0D, e.m_20189_());
        e.m_6478_(MoverType.SELF, fwd.m_82490_(0.3D));
    }

    private static void halt(Entity machine) {
        // Only downward vertical speed survives, so a halted machine still falls but never rises.
        machine.m_20334_(0.0D, Math.min(0.0D, machine.m_20184_().f_82480_), 0.0D);
        still(machine);
    }

    /** Set the machine's own wanted position to where it already stands, at zero speed. */
    public static void still(Entity machine) {
        if (machine instanceof Mob mob) {
            mob.m_21566_().m_6849_(machine.m_20185_(), machine.m_20186_(), machine.m_20189_(), 0.0D);
        }
    }
}
