package com.draroza.siege;

import com.siegemachinecompat.ai.SiegeLadderAssignments;
import com.siegemachinecompat.ai.SiegeMachineTargets;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.command.Orders;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * Putting a ladder against a wall: the carrier drives it to the spot {@link Survey} chose and
 * plants it, the boarders take its seats and climb, and a climber who stops rising is set down
 * on the wall top.
 */
public final class Escalade {

    private static final long STILL_MS = 1_500; // how long a seated climber may stop rising
    /** Distance from the base within which the ladder is planted without driving it further. */
    public static final double SNAP = 3.5;

    private Escalade() {}

    public enum Status { NO_LADDER, CARRYING, NO_ROUTE, SET, DONE }

    /** Progress of one ladder assault. */
    public static final class Drill {
        /**
         * carryFrom is 0 until the first drive toward the base, so a clock reading of exactly 0
         * would look unset.
         */
        public boolean set; public long carryFrom, setAt;
        /**
         * Per climber UUID: the highest seat height seen, in a one-element array so it can be
         * updated in place. rose holds when he last went up; both entries are dropped when he
         * leaves the seat.
         */
        public final Map<UUID, float[]> seat = new HashMap<>();
        public final Map<UUID, Long> rose = new HashMap<>();
        /**
         * Men set down on the wall; DONE needs at least one.
         */
        public int over;
    }

    /**
     * Advance one ladder assault: carry and plant the ladder, then seat the boarders and take
     * stalled climbers off onto the wall.
     */
    public static Status step(ServerLevel l, Entity ladderE, Survey.LadderSpot spot,
                              AbstractRecruitEntity carrier, List<AbstractRecruitEntity> boarders,
                              Drill d, long now, Consumer<AbstractRecruitEntity> onWall) {
        if (!(ladderE instanceof SiegeLadder ladder) || !ladder.m_6084_()) return Status.NO_LADDER;

        if (!d.set) {
            // With no live carrier the ladder just waits; this is reported as CARRYING, not as a
            // failure.
            if (carrier == null || !carrier.m_6084_()) return Status.CARRYING;
            if (ladder.m_6688_() != carrier) {
                // Too far to take the ladder: walk him to it first.
                if (carrier.m_20270_(ladder) > 18) Orders.hold(carrier, ladder.m_20182_());
                else SiegeLadderAssignments.assignDriver(carrier.m_20148_(), ladder.m_19879_());
                return Status.CARRYING;
            }
            Vec3 base = Vec3.m_82539_(spot.base());
            double off = Math.hypot(ladder.m_20185_() - base.f_82479_, ladder.m_20189_() - base.f_82481_);
            // Within SNAP (3.5) of the base no drive is needed; the ladder is moved onto the base
            // below.
            if (off > SNAP) {
                MachineDrive.Drive dr = MachineDrive.drive(l, ladder, carrier.m_20148_(), spot.base(),
                        2.5, Route.Size.LADDER, 0.0);
                // A failed drive leaves set false, so a later call starts carrying again;
                // carryFrom keeps its first value.
                if (dr.status == MachineDrive.Status.NO_ROUTE || dr.status == MachineDrive.Status.STUCK)
                    return Status.NO_ROUTE;
                if (d.carryFrom == 0) d.carryFrom = now;
                if (dr.status != MachineDrive.Status.ARRIVED) return Status.CARRYING;
            }
            MachineDrive.stop(ladder.m_20148_());
            SiegeMachineTargets.clearLadderTarget(carrier.m_20148_());
            // Planted: no horizontal motion left.
            ladder.m_20334_(0, ladder.m_20184_().f_82480_, 0);
            // Only x and z come from base; the height is the base block's own y.
            ladder.m_7678_(base.f_82479_, spot.base().m_123342_(), base.f_82481_, spot.yaw(), 0f);
            ladder.setYaw(spot.yaw());
            ladder.setYawDest(spot.yaw());
            d.set = true; d.setAt = now;
        }

        // Re-plant only if it has slipped noticeably from the base.
        Vec3 base = Vec3.m_82539_(spot.base());
        // This 0.6 tolerance is looser than the 0.3 in climbTick; smaller slips are left to
        // climbTick.
        if (Math.hypot(ladder.m_20185_() - base.f_82479_, ladder.m_20189_() - base.f_82481_) > 0.6)
            ladder.m_7678_(base.f_82479_, spot.base().m_123342_(), base.f_82481_, spot.yaw(), 0f);
        // The yaw target is renewed on every call, even when the position is left as it is.
        ladder.setYawDest(spot.yaw());

        int seatsFree = 0;
        // Free seats are counted once and reduced as boarders are assigned, so no more are
        // assigned than are free.
        for (LadderSeat s : ladder.seats) if (!s.m_20160_()) seatsFree++;

        int waiting = 0;
        Set<UUID> seated = new HashSet<>();
        for (AbstractRecruitEntity b : boarders) {
            // Dead boarders and the carrier are neither seated nor counted as waiting.
            if (!b.m_6084_() || b == carrier) continue;
            Entity v = b.m_20202_();
            if (v instanceof LadderSeat seat && seat.parent == ladder) {
                seated.add(b.m_20148_());
                // A climber still rising is left alone; one who has stopped rising for STILL_MS
                // is taken off and set down on the wall, or back at the base if there is no room.
                float h = seat.getHighness();
                // Starting at -1 makes the first reading count as rising whenever it is above
                // -0.995.
                float[] was = d.seat.computeIfAbsent(b.m_20148_(), k -> new float[]{ -1 });
                // A rise of more than 0.005 restarts the stall clock; smaller changes count as
                // standing still.
                if (h > was[0] + 0.005f) { was[0] = h; d.rose.put(b.m_20148_(), now); continue; }
                // getOrDefault(now) makes a missing entry read as having just risen, so he is
                // given more time.
                if (now - d.rose.getOrDefault(b.m_20148_(), now) < STILL_MS) continue;
                BlockPos onto = landing(l, seat.m_20182_(), spot);
                b.m_8127_();
                SiegeLadderAssignments.clear(b.m_20148_());
                // Both entries go, so a re-seated climber starts fresh and d.seat can empty out
                // for DONE.
                d.seat.remove(b.m_20148_()); d.rose.remove(b.m_20148_());
                if (onto != null) {
                    b.m_6021_(onto.m_123341_() + 0.5, onto.m_123342_(), onto.m_123343_() + 0.5);
                    d.over++;
                    onWall.accept(b);
                } else b.m_6021_(base.f_82479_, spot.base().m_123342_(), base.f_82481_);
                continue;
            }
            if (v != null) continue;            // riding something else
            if (onWall(b, spot)) continue;      // already up on the wall
            // A boarder who already has a ladder assignment is not reassigned, but still counts as
            // waiting.
            if (seatsFree > 0 && SiegeLadderAssignments.getLadder(b.m_20148_()) == null) {
                // Same leash as the carrier: walk him to the ladder before seating him.
                if (b.m_20270_(ladder) > 18) Orders.hold(b, Vec3.m_82539_(spot.base()));
                else { SiegeLadderAssignments.assignPassenger(b.m_20148_(), ladder.m_19879_());
                       seatsFree--; }
            }
            // Everyone reaching this point counts, seated or not, so DONE waits for them.
            waiting++;
        }
        // Drop entries of anyone no longer alive on this ladder's seats.
        d.seat.keySet().retainAll(seated); d.rose.keySet().retainAll(seated);
        // DONE only once nobody is waiting or climbing and at least one man got over.
        return waiting == 0 && d.seat.isEmpty() && d.over > 0 ? Status.DONE : Status.SET;
    }

    /**
     * Hold a planted ladder at its base and yaw, keep it from moving sideways or upward, and
     * raise the seats of listed boarders a little each call.
     */
    public static void climbTick(Entity ladderE, Survey.LadderSpot spot, Drill d,
                                 Collection<UUID> boarders) {
        if (!(ladderE instanceof SiegeLadder ladder) || !ladder.m_6084_() || !d.set) return;
        // Pin the position, not just the yaw.
        Vec3 base = Vec3.m_82539_(spot.base());
        // Corrected only past 0.5 degrees of wrapped yaw or 0.3 blocks off the base, so a steady
        // ladder is not placed again every call.
        if (Math.abs(Mth.m_14177_(ladder.m_146908_() - spot.yaw())) > 0.5f
                || Math.hypot(ladder.m_20185_() - base.f_82479_, ladder.m_20189_() - base.f_82481_) > 0.3) {
            ladder.m_7678_(base.f_82479_, spot.base().m_123342_(), base.f_82481_, spot.yaw(), 0f);
            ladder.setYaw(spot.yaw());
        }
        ladder.setYawDest(spot.yaw());
        // Horizontal motion is zeroed; vertical motion is kept only if downward, so the ladder can
        // settle but not rise.
        ladder.m_20334_(0, Math.min(0, ladder.m_20184_().f_82480_), 0);
        for (LadderSeat seat : ladder.seats) {
            Entity rider = seat.m_146895_();
            // Only riders listed in boarders are raised; anyone else on a seat is left.
            if (rider != null && boarders.contains(rider.m_20148_()) && seat.getHighness() < 1.0f) {
                // 0.02 per call, capped at 1.0: from 0 it takes 50 calls to reach the top.
                seat.setHighness(Math.min(1.0f, seat.getHighness() + 0.02f));
            }
        }
    }

    /**
     * The standable cell nearest {@code seat}, no lower than just under the wall top and at least
     * half a block behind the ladder's face; null if there is none.
     */
    public static BlockPos landing(ServerLevel l, Vec3 seat, Survey.LadderSpot spot) {
        // The search is 5 by 5 around the seat, from one below the lower of seat and wall top up
        // to one above the seat.
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        int sx = (int) Math.floor(seat.f_82479_), sz = (int) Math.floor(seat.f_82481_),
            sy = (int) Math.floor(seat.f_82480_);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            for (int y = Math.min(sy, spot.top().m_123342_()) - 1; y <= sy + 1; y++) {
                int x = sx + dx, z = sz + dz;
                if (!Survey.standable(l, x, y, z)) continue;
                if (y < spot.top().m_123342_() - 1) continue;   // never below the wall top
                // Distance behind the face, measured from the face block's centre.
                double in = (x + 0.5 - (spot.face().m_123341_() + 0.5)) * -spot.ox()
                          + (z + 0.5 - (spot.face().m_123343_() + 0.5)) * -spot.oz();
                // For example, with the face at x = 10 and ox = 1, x = 9 gives in = 1 and passes,
                // while x = 10 gives 0 and is rejected.
                if (in < 0.5) continue;
                // Squared distance from the seat, using cell centres for x and z and the cell's
                // floor for y; on a tie the first cell found is kept.
                double dd = (x+0.5-seat.f_82479_)*(x+0.5-seat.f_82479_)
                          + (z+0.5-seat.f_82481_)*(z+0.5-seat.f_82481_)
                          + (y-seat.f_82480_)*(y-seat.f_82480_);
                if (dd < bestD) { bestD = dd; best = new BlockPos(x, y, z); }
            }
        return best;
    }

    /** Is this entity up on the wall: at least near the top's height and within 12 blocks of it? */
    public static boolean onWall(Entity e, Survey.LadderSpot spot) {
        // Height is only a lower bound; the horizontal limit is measured from the centre of the
        // top block.
        return e.m_20186_() >= spot.top().m_123342_() - 0.5
            && Math.hypot(e.m_20185_() - (spot.top().m_123341_() + 0.5),
                          e.m_20189_() - (spot.top().m_123343_() + 0.5)) < 12;
    }

    /** Undo assignments for a ladder whose mission is over. */
    public static void release(SiegeLadder ladder, List<AbstractRecruitEntity> men) {
        for (AbstractRecruitEntity m : men) {
            SiegeLadderAssignments.clear(m.m_20148_());
            SiegeMachineTargets.clearLadderTarget(m.m_20148_());
        }
    }
}
