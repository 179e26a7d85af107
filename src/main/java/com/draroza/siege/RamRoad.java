package com.draroza.siege;

import com.siegemachinecompat.ai.SiegeMachineTargets;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.command.Formations;
import com.draroza.command.Orders;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Useable;

/**
 * Driving the ram to each gate on a road and working it there.
 *
 * <p>The ram is first driven to a stand point beside the gate -- about
 * {@link #FRONT} blocks out along the pass axis, on the side the ram is on --
 * and from there it is aimed at the gate directly and swung once it is within
 * {@link #AGAINST} blocks.
 */
public final class RamRoad {

    public static final double FRONT = 5.0D;     // blocks away from the gate the machine stops at
    public static final double AGAINST = 3.5D;   // how near the gate before the ram is swung
    private static final long STUCK_MS = 15_000L;

    private RamRoad() {}

    public enum Status { NO_RAM, BOARDING, DRIVING, RAMMING, STUCK, NO_ROUTE, DONE }

    /** Working the road: which gate, and what the ram has to show for the time. */
    public static final class Drill {
        public int gate;
        public long nextSwing;
        public long progressAt;
        public double bestDist = Double.MAX_VALUE;
        public Vec3 escortAt;
        public int swings;
        public boolean direct;      // stand point reached or skipped: approach the gate directly
        public int heldGate = -1;   // the gate the driver was last ordered to hold at; -1 when none

        public void newRam() {
            nextSwing = 0;
            progressAt = 0;
            bestDist = Double.MAX_VALUE;
            escortAt = null;
            swings = 0;
            direct = false;
            heldGate = -1;
        }
    }

    /**
     * One tick of the road ahead. Skips the cleared gates, drives to the next,
     * boards the driver and rams when close enough.
     */
    public static Status step(ServerLevel level, Entity ram, AbstractRecruitEntity driver,
                              List<long[]> road, Drill drill, long now) {
        // The pattern variable ru is used later to swing the ram.
        if (ram == null || !ram.m_6084_() || !(ram instanceof Useable ru) || ru.getUsage() != Useable.UsageType.RAM) {
            return Status.NO_RAM;
        }

        // Advance past what is already broken.
        while (drill.gate < road.size() && !GateWorks.standing(level, road.get(drill.gate))) {
            drill.gate++;
            drill.bestDist = Double.MAX_VALUE;
            drill.progressAt = now;
            drill.direct = false;
        }
        // Past the last gate the drive is released, the ram target cleared and the driver
        // dismounted.
        if (drill.gate >= road.size()) {
            MachineDrive.stop(ram.m_20148_());
            if (driver != null) {
                SiegeMachineTargets.clearRamTarget(driver.m_20148_());
                if (driver.m_20202_() == ram) driver.m_8127_();
            }
            return Status.DONE;
        }

        if (driver == null || !driver.m_6084_()) return Status.BOARDING;
        // Not seated yet: mount when close, otherwise walk to the ram.
        if (driver.m_20202_() != ram) {
            // Mounting uses the same AGAINST distance, measured from the driver to the ram.
            if (driver.m_20270_(ram) <= AGAINST) driver.m_7998_(ram, true);
            else Orders.hold(driver, ram.m_20182_());
            return Status.BOARDING;
        }

        long[] gate = road.get(drill.gate);
        Vec3 centre = GateWorks.centre(gate);
        // Order the driver to hold at the gate once per gate, not every tick.
        if (drill.heldGate != drill.gate) {
            // With no foot for the gate, the hold height falls back to the ram's own.
            Vec3 at = new Vec3(centre.f_82479_, GateWorks.foot(gate) == null
                ? ram.m_20186_() : GateWorks.foot(gate).m_123342_(), centre.f_82481_);
            Orders.hold(driver, at);
            drill.heldGate = drill.gate;
        }
        double gap = Double.MAX_VALUE;
        for (long packed : gate) {
            BlockPos p = BlockPos.m_122022_(packed);
            // Only blocks that are still gate count; with none, gap stays at MAX_VALUE and the ram
            // keeps approaching.
            if (GateWorks.isGate(level.m_8055_(p))) {
                gap = Math.min(gap, Math.hypot(ram.m_20185_() - (p.m_123341_() + 0.5), ram.m_20189_() - (p.m_123343_() + 0.5)));
            }
        }
        // Only a half-block gain counts as progress for the STUCK_MS timer.
        if (gap < drill.bestDist - 0.5D) { drill.bestDist = gap; drill.progressAt = now; }

        if (gap > AGAINST) {
            // Drive to the stand point first; once there (or once it is given up),
            // stop driving and aim the ram at the gate directly.
            BlockPos stand = drill.direct ? null : front(level, gate, ram);
            // Within 2 blocks of the stand point counts as there already.
            if (stand != null
                    && Math.hypot(ram.m_20185_() - (stand.m_123341_() + 0.5), ram.m_20189_() - (stand.m_123343_() + 0.5)) > 2.0) {
                MachineDrive.Drive d = MachineDrive.drive(level, ram, driver.m_20148_(), stand, 1.5, Route.Size.RAM, 8.0);
                if (d.status == MachineDrive.Status.NO_ROUTE) return Status.NO_ROUTE;
                if (d.status == MachineDrive.Status.STUCK) return Status.STUCK;
                // While boarding or driving, progress is refreshed, so the STUCK_MS timer runs
                // only in the direct approach.
                if (d.status != MachineDrive.Status.ARRIVED) {
                    drill.progressAt = now;
                    return Status.DRIVING;
                }
            }
            // direct stays set until the gate changes or newRam clears it, so the stand point is
            // not sought again.
            drill.direct = true;
            MachineDrive.stop(ram.m_20148_());
            BlockPos point = leaf(level, gate);
            if (point != null) SiegeMachineTargets.setRamTarget(driver.m_20148_(), point);
            // A fresh drill has progressAt 0 and starts its timer here.
            if (drill.progressAt == 0L) drill.progressAt = now;
            return now - drill.progressAt > STUCK_MS ? Status.STUCK : Status.DRIVING;
        }

        BlockPos point = leaf(level, gate);
        if (point != null) SiegeMachineTargets.setRamTarget(driver.m_20148_(), point);
        // The ram works the gate; the driver does not also fight.
        driver.m_6710_(null);

        if (now >= drill.nextSwing) {
            ru.use(driver);
            // At most one swing a second.
            drill.nextSwing = now + 1_000L;
            drill.swings++;
        }
        // Being in reach and swinging counts as progress.
        drill.progressAt = now;
        return Status.RAMMING;
    }

    /**
     * The stand point: a few blocks out from the gate centre along the pass axis, on the
     * side the ram is on, at the first offset with ground; null when none has ground.
     */
    public static BlockPos front(ServerLevel level, long[] gate, Entity ram) {
        Vec3 c = GateWorks.centre(gate);
        BlockPos inPass = GateWorks.foot(gate);
        Direction.Axis pass = GateWorks.passAxis(gate);
        // the side the ram is on, along the pass axis
        double side = pass == Direction.Axis.X
            ? Math.signum(ram.m_20185_() - c.f_82479_)
            : Math.signum(ram.m_20189_() - c.f_82481_);
        // A ram exactly on the centre line gets signum 0 and is put on the positive side.
        if (side == 0) side = 1;
        // Tries 5, 6, 4 and then 7 blocks out, the first with ground winning.
        for (double back : new double[] {FRONT, FRONT + 1, FRONT - 1, FRONT + 2}) {
            int x = (int) Math.floor(pass == Direction.Axis.X ? c.f_82479_ + side * back : c.f_82479_);
            int z = (int) Math.floor(pass == Direction.Axis.Z ? c.f_82481_ + side * back : c.f_82481_);
            int y = Route.groundAt(level, x, z, inPass == null ? ram.m_146904_() : inPass.m_123342_());
            if (y != Route.NONE) return new BlockPos(x, y, z);
        }
        return null;
    }

    /** The gate block to aim at: lowest first, then nearest the gate centre. */
    private static BlockPos leaf(ServerLevel level, long[] gate) {
        Vec3 c = GateWorks.centre(gate);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (long packed : gate) {
            BlockPos p = BlockPos.m_122022_(packed);
            // Unloaded blocks are skipped and never read.
            if (!level.m_46749_(p) || !GateWorks.isGate(level.m_8055_(p))) continue;
            // height dominates, distance from the centre breaks ties
            double score = p.m_123342_() * 1000.0 + Math.hypot(p.m_123341_() + 0.5 - c.f_82479_, p.m_123343_() + 0.5 - c.f_82481_);
            if (score < bestScore) { bestScore = score; best = p; }
        }
        return best;
    }

    /**
     * Deploy the escort in a shield wall behind the ram, facing the current gate;
     * redeployed only when the spot has moved by three blocks or more.
     */
    public static void escort(ServerLevel level, Entity ram, List<long[]> road, Drill drill,
                              List<AbstractRecruitEntity> escort) {
        if (ram == null || escort.isEmpty() || drill.gate >= road.size()) return;
        Vec3 c = GateWorks.centre(road.get(drill.gate));
        double fx = c.f_82479_ - ram.m_20185_();
        double fz = c.f_82481_ - ram.m_20189_();
        double len = Math.hypot(fx, fz);
        // A ram on the gate centre has no direction, so the escort is left where it is.
        if (len < 1e-3) return;
        fx /= len; fz /= len;
        // four blocks behind the ram, away from the gate
        Vec3 at = new Vec3(ram.m_20185_() - fx * 4, ram.m_20186_(), ram.m_20189_() - fz * 4);
        // A squared distance under 9 means the spot moved less than three blocks.
        if (drill.escortAt != null && drill.escortAt.m_82557_(at) < 9) return;
        drill.escortAt = at;
        Orders.deploy(level, escort, Formations.Kind.SHIELDWALL, at.f_82479_, at.f_82481_, fx, fz, ram.m_146904_());
    }
}
