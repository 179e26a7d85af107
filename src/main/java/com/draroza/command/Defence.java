package com.draroza.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IRangedRecruit;
import com.draroza.claims.Fiefs;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.siege.Breach;
import com.draroza.siege.CounterBattery;
import com.draroza.siege.GateWorks;
import com.draroza.siege.Rally;
import com.draroza.siege.WallWalk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.machine.Machine;

/**
 * The garrison watch of a walled seat: who stands at the seat, who walks the wall, who holds the
 * gates, who mans the engines, who rallies wounded, and who waits in reserve.
 */
final class Defence {

    private Defence() {}

    /** Whether these works have anything to defend: an active wall walk or gate. */
    static boolean keeps(Works w) {
        // Null works, inactive works, and works with neither a walk nor a gate all count as
        // nothing to defend.
        return w != null && w.active && (!w.walks.isEmpty() || !w.gates.isEmpty());
    }

    /** How often a seat's wall is reassessed. */
    private static final long ASSESS_MS = 5_000L;
    /**
     * Last assessment time per works.seatKey, shared by every seat this class watches.
     */
    private static final Map<String, Long> ASSESSED = new HashMap<>();

    /**
     * One pass over a defended seat: assess the wall; split the garrison into gunners, wounded and
     * free men; post the free men at the seat, on the walks, at the gates, at a breach or in
     * reserve; record the counts and the alarm.
     */
    static void watch(ServerLevel level, RealmState state, Plan plan, Post post, Fiefs.Seat seat,
            Realm mine, Works works, List<AbstractRecruitEntity> men,
            List<LivingEntity> found, boolean bell, long now) {
        // Runs first, so the breach and wallLostNow read below are from this pass or from one at
        // most ASSESS_MS old.
        assess(level, state, mine, works, found, now);

        // With no keep set, the seat's centre column at the post's height stands in for it.
        BlockPos keep = works.keep != null ? works.keep
                : new BlockPos(seat.bx(), post.y, seat.bz());
        BlockPos rally = works.rally != null ? works.rally : keep;
        // Engines are searched only when counter-battery is on; otherwise gunners get no engine
        // target and archers on the walk never shoot one.
        List<Entity> engines = works.counterBattery
                ? enemyEngines(level, state, mine, seat) : List.of();
        List<BlockPos> wall = works.wallPoints();
        List<long[]> gates = works.gateBlocks();

        // Sorting by UUID keeps each man in the same slot from pass to pass, so he keeps his role
        // and his place instead of swapping posts as the world's order changes.
        men.sort(Comparator.comparing(Entity::m_20148_));
        List<AbstractRecruitEntity> free = new ArrayList<>();
        List<AbstractRecruitEntity> wounded = new ArrayList<>();
        for (AbstractRecruitEntity m : men) {
            UUID id = m.m_20148_();
            // Gunners go into neither the wounded nor the free list, so they are never posted or
            // sent to rally.
            if (m.m_20202_() instanceof Shootable) { // a gunner is not held to a post
                role(post, id, "gun");
                if (!engines.isEmpty()) { // with enemy engines about, it is given one to shoot
                    Entity cell = CounterBattery.pick(m.m_20182_(), 96, engines, gates, wall);
                    // The pick is taken only if it is a LivingEntity, and it replaces the current
                    // target unless that target is a live Machine other than the pick.
                    if (cell instanceof LivingEntity lt && (m.m_5448_() == null
                            || !m.m_5448_().m_6084_() || m.m_5448_() == lt
                            || !(m.m_5448_() instanceof Machine))) {
                        // a live engine it already aims at is kept
                        m.m_6710_(lt);
                    }
                }
            } else {
                // hysteresis: once below the rally line, stay there until mended, else a man
                // at the threshold flips between the rally and his post
                boolean wasRally = "rally".equals(post.role.get(id));
                // With woundedAt at 0 or below there is no rally at all, and even men already at
                // the rally return to the free list.
                if (works.woundedAt > 0 && (Rally.below(m, works.woundedAt)
                        || (wasRally && !Rally.mended(m, works.mendedAt)))) {
                    wounded.add(m);
                } else free.add(m);
            }
        }

        // The wounded go to the rally point, out of the fight, with their orders cleared.
        for (int i = 0; i < wounded.size(); i++) {
            AbstractRecruitEntity m = wounded.get(i);
            role(post, m.m_20148_(), "rally");
            Orders.clear(m);
            // The spot is spread by the man's index among this pass's wounded.
            BlockPos spot = Rally.spot(rally, i, wounded.size());
            hold(level, post, m, Vec3.m_82539_(spot), spot.m_123342_());
            Rally.dress(m, rally, now);
        }

        // Worked numbers: rounds 33 with 7 free men gives round(2.31) = 2 walkers; one man at the
        // seat leaves 4 for the gates and the rest.
        int n = free.size();
        // plan.rounds is the percentage of the free men who walk the wall
        int walkers = plan.rounds <= 0 ? 0
                : plan.rounds >= 100 ? n : Math.max(1, Math.round(n * plan.rounds / 100f));
        if (works.walks.isEmpty()) walkers = 0;
        // A single free man is the seat's only post, so the cap below leaves him no walking even
        // though Math.max(1, ...) asked for one.
        int posts = n >= 2 ? 1 : n;                       // one man stays at the seat
        walkers = Math.max(0, Math.min(walkers, n - posts));
        List<Works.Gate> worked = new ArrayList<>();
        for (Works.Gate g : works.gates) {
            // A gate is skipped only when both tests hold; one whose foot fails the level check is
            // still counted as standing and manned.
            if (!GateWorks.standing(level, g.blocks) && level.m_46749_(GateWorks.foot(g.blocks)))
                continue; // a gate known to be down is not manned
            worked.add(g);
        }
        // One warden per worked gate while men last; whoever is left over goes to the breach or
        // the reserve.
        int keepers = Math.max(0, Math.min(worked.size(), n - posts - walkers));
        int lie = n - posts - walkers - keepers;

        // These are the planned counts; they are recorded even when the bell sends everyone to the
        // keep.
        post.nSeat = posts;
        post.nGate = keepers;
        post.nWalk = walkers;

        // Fall back to the keep on the bell or when the wall is lost; plug a breach seen in the
        // last 30 seconds.
        boolean readyAtTheKeep = bell || (works.wallLostNow && works.wallLost == Works.WallLost.KEEP);
        // works.breach is never cleared, so the age of the sighting is what retires it.
        BlockPos coveredBreach = works.breached == Works.Breached.PLUG
                && now - works.breachSeenMs < 30_000L ? works.breach : null;

        // Intruders off the wall walk, for the gate wardens, the breach and the reserve to answer.
        List<LivingEntity> inside = new ArrayList<>();
        // A 3-block margin around the wall points, looser than the 2.5 used when judging the wall
        // lost.
        for (LivingEntity e : found) if (!WallWalk.onWalk(wall, e.m_20185_(), e.m_20186_(), e.m_20189_(), 3)) inside.add(e);

        // The walkers are shared across the walks in proportion to each one's length.
        int[] perWalk = share(works.walks, walkers);
        // i is the slot in the free list; w is the walk being filled and leg is the number already
        // sent to it.
        int i = 0, w = 0, leg = 0;
        for (AbstractRecruitEntity m : free) {
            UUID id = m.m_20148_();
            int slot = i++;
            Vec3 pos;
            if (readyAtTheKeep) {
                // The slot and n are part of the role, so any change in garrison size counts as a
                // new role and gives each man a fresh place on the ring.
                role(post, id, "keep:" + slot + "/" + n);
                Vec3 at = post.duty.get(id);
                // each falls back to a place on a ring about the keep
                pos = at != null ? at : ring(level, post, id, keep, slot, n, 6);
                // and takes on the nearest intruder if he has no target
                if (m.m_5448_() == null && !found.isEmpty()) m.m_6710_(nearest(m, found));
            } else if (slot < posts) {
                role(post, id, "seat");
                Vec3 at = post.duty.get(id);
                // posts is at most 1, so the ring has one place and the seat man stands at the
                // keep's centre.
                pos = at != null ? at : ring(level, post, id, keep, slot, Math.max(1, posts), 3);
            } else if (slot < posts + walkers) {
                // Walks whose share is full, or is 0 because there are fewer walkers than walks,
                // are passed over.
                while (w < perWalk.length && leg >= perWalk[w]) { w++; leg = 0; }
                Works.Walk pl = works.walks.get(Math.min(w, works.walks.size() - 1));
                int k = leg++;
                if (role(post, id, "walk:" + pl.id)) post.walkState.remove(id); // a new post, a new round
                WallWalk.State st = post.walkState.computeIfAbsent(id, x -> new WallWalk.State());
                boolean archer = m instanceof IRangedRecruit;
                LivingEntity seen = WallWalk.engage(m, found, archer);
                // An archer may also shoot at an enemy engine in range, holding his place on the
                // walk while he does.
                Entity cell = archer && !engines.isEmpty()
                        ? CounterBattery.pick(m.m_20182_(), 40, engines, gates, wall) : null;
                if (seen == null && cell == null) {
                    BlockPos at = WallWalk.next(m, pl.points, pl.loop, pl.mode, k,
                            Math.max(1, perWalk[Math.min(w, perWalk.length - 1)]), st, now);
                    pos = Vec3.m_82539_(at);
                } else {
                    // he holds the current leg of the walk while fighting
                    BlockPos at = pl.points.get(Math.max(0,
                            Math.min(pl.points.size() - 1, st.leg < 0 ? 0 : st.leg)));
                    pos = Vec3.m_82539_(at);
                    // the engine is preferred when there is no foe or it stands at the wall
                    LivingEntity tell = cell instanceof LivingEntity lc
                            && (seen == null || CounterBattery.rank(cell, gates, wall) <= 1) ? lc : seen;
                    if (tell != null && m.m_5448_() != tell) m.m_6710_(tell); // set only on change
                }
                // a melee man whose target has left the walk drops it
                LivingEntity fought = m.m_5448_();
                // Only melee men drop a target off the walk, with 4 blocks of margin; archers keep
                // shooting from the wall.
                if (!archer && fought != null && !WallWalk.onWalk(pl.points,
                        fought.m_20185_(), fought.m_20186_(), fought.m_20189_(), 4)) Orders.clear(m);
                // The walker is held here, so continue skips the shared hold at the end of the
                // loop.
                hold(level, post, m, pos, (int) Math.floor(pos.f_82480_));
                continue;
            } else if (slot < posts + walkers + keepers) {
                Works.Gate g = worked.get(slot - posts - walkers);
                role(post, id, "gate:" + g.id);
                Vec3 at = post.duty.get(id);
                pos = at != null ? at : insideOf(level, post, id, g.blocks, keep, 4);
                LivingEntity near = nearestWithin(m, inside, 16);
                // a warden answers intruders near his gate
                if (near != null && (m.m_5448_() == null || !m.m_5448_().m_6084_())) m.m_6710_(near);
            } else if (coveredBreach != null) {
                role(post, id, "breach");
                Vec3 at = post.duty.get(id);
                // A kept place more than 20 blocks from the current breach (400 squared) is
                // replaced with one at the new hole.
                if (at == null || at.m_82557_(Vec3.m_82539_(coveredBreach)) > 20 * 20) {
                    // Four blocks from the breach, toward the keep.
                    at = toward(level, post, coveredBreach, keep, 4); // just inside the hole
                    post.duty.put(id, at);
                }
                pos = at;
                // Raised again every pass; role() marks the man when he leaves the breach, and
                // hold() then lowers them.
                Orders.shields(m, true); // shields up at the breach
                LivingEntity near = nearestWithin(m, inside, 24);
                if (near != null && (m.m_5448_() == null || !m.m_5448_().m_6084_()))
                    m.m_6710_(near);
            } else {
                role(post, id, "reserve");
                Vec3 at = post.duty.get(id);
                // Men left over are posted here only when no breach is covered; the index counts
                // from the first reserve man.
                pos = at != null ? at : ring(level, post, id, keep, slot - posts - walkers - keepers, Math.max(1, lie), 5);
                LivingEntity near = nearestWithin(m, inside, 48); // the reserve answers intruders within the works
                if (near != null && (m.m_5448_() == null || !m.m_5448_().m_6084_())) m.m_6710_(near);
            }
            hold(level, post, m, pos, (int) Math.floor(pos.f_82480_));
        }

        // Report the alarm state and the number of intruders.
        post.alarm = bell ? "bell" : works.wallLostNow ? "wall"
                : coveredBreach != null ? "breach" : found.isEmpty() ? "" : "hue";
        post.intruders = found.size();
    }

    /** Where the wall is breached and whether it is lost, measured at most every ASSESS_MS. */
    private static void assess(ServerLevel level, RealmState state, Realm mine, Works works,
            List<LivingEntity> found, long now) {
        Long last = ASSESSED.get(works.seatKey);
        if (last != null && now - last < ASSESS_MS) return;
        // The time is stamped before the work, so a pass that finds nothing still waits ASSESS_MS
        // before the next look.
        ASSESSED.put(works.seatKey, now);

        // A fallen gate is a breach.
        BlockPos breach = null;
        // The first fallen gate found is the breach; a gate whose foot fails the level check is
        // not judged.
        for (Works.Gate g : works.gates) {
            if (level.m_46749_(GateWorks.foot(g.blocks))
                    && !GateWorks.standing(level, g.blocks)) {
                breach = GateWorks.foot(g.blocks);
                break;
            }
        }

        // So is an enemy-crewed climbing engine at the wall.
        if (breach == null) {
            List<BlockPos> wall = works.wallPoints();
            // Only live climbing engines are considered, and only those crewed by a foe that rank
            // 1 against the wall.
            for (Machine m : level.m_6443_(Machine.class, box(works), Entity::m_6084_)) {
                if (m.getUsage() != Useable.UsageType.CLIMB) continue;
                Entity op = m.m_146895_();
                if (op != null && WorksService.foe(state, mine, op)
                        && CounterBattery.rank(m, List.of(), wall) == 1) {
                    breach = m.m_20183_();
                    break;
                }
            }
        }

        // With a survey and intruders about, look for a gap along each walk.
        if (breach == null && works.survey != null && !found.isEmpty()) {
            for (Works.Walk pl : works.walks) {
                breach = Breach.along(level, works.survey, pl.points);
                if (breach != null) break;
            }
        }
        // A pass that finds nothing leaves the old breach and its time in place.
        if (breach != null) { works.breach = breach; works.breachSeenMs = now; }

        // The wall is lost when at least two intruders stand on it and they outnumber ours there.
        int walkers = 0, ours = 0;
        List<BlockPos> wall = works.wallPoints();
        if (!wall.isEmpty()) {
            for (LivingEntity e : found) {
                if (WallWalk.onWalk(wall, e.m_20185_(), e.m_20186_(), e.m_20189_(), 2.5)) walkers++;
            }
            for (AbstractRecruitEntity m : level.m_6443_(AbstractRecruitEntity.class, box(works),
                    LivingEntity::m_6084_)) {
                UUID o = m.getOwnerUUID();
                // Any live recruit in the box whose owner is a member of the realm counts, not
                // only this garrison.
                if (o != null && mine.isMember(o) && WallWalk.onWalk(wall, m.m_20185_(),
                        m.m_20186_(), m.m_20189_(), 2.5)) ours++;
            }
        }
        // Two intruders against one of ours loses the wall; two against two, or one against none,
        // does not.
        works.wallLostNow = walkers >= 2 && walkers > ours;
    }

    /** The box around the wall and the gates, or around the keep when there are none. */
    private static AABB box(Works works) {
        // MAX_VALUE marks that no point has been seen yet.
        double x0 = Double.MAX_VALUE, z0 = x0, y0 = x0, x1 = -x0, z1 = -x0, y1 = -x0;
        for (BlockPos p : works.wallPoints()) {
            x0 = Math.min(x0, p.m_123341_()); x1 = Math.max(x1, p.m_123341_());
            z0 = Math.min(z0, p.m_123343_()); z1 = Math.max(z1, p.m_123343_());
            y0 = Math.min(y0, p.m_123342_()); y1 = Math.max(y1, p.m_123342_());
        }
        for (Works.Gate g : works.gates) {
            BlockPos p = GateWorks.foot(g.blocks);
            x0 = Math.min(x0, p.m_123341_()); x1 = Math.max(x1, p.m_123341_());
            z0 = Math.min(z0, p.m_123343_()); z1 = Math.max(z1, p.m_123343_());
            y0 = Math.min(y0, p.m_123342_()); y1 = Math.max(y1, p.m_123342_());
        }
        if (x0 == Double.MAX_VALUE && works.keep != null) return new AABB(works.keep).m_82400_(48);
        // The +1 covers the far blocks whole; the box is then grown 24 blocks sideways and 16 up
        // and down.
        return new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1).m_82377_(24, 16, 24);
    }

    /** Machines crewed by a foe within the seat's radius and 48 blocks beyond. */
    private static List<Entity> enemyEngines(ServerLevel level, RealmState state, Realm mine,
            Fiefs.Seat s) {
        // Example: radius 2 gives 2 * 16 + 48 = 80 blocks each side of the seat.
        int r = s.radius() * 16 + 48;
        AABB box = new AABB(s.bx() - r, level.m_141937_(), s.bz() - r,
                s.bx() + r, level.m_151558_(), s.bz() + r);
        List<Entity> out = new ArrayList<>();
        for (Machine m : level.m_6443_(Machine.class, box, Entity::m_6084_)) {
            Entity op = m.m_146895_();
            if (op != null && WorksService.foe(state, mine, op)) out.add(m);
        }
        return out;
    }

    /**
     * Shares n walkers across the walks: one each while men last, then each further man to the
     * walk furthest below its share of the total length.
     */
    private static int[] share(List<Works.Walk> walks, int n) {
        // Example: walks of 30 and 10 points with 4 men start at [1, 1]; the shares are 3 and 1,
        // so both extra men go to the first walk, giving [3, 1].
        int[] out = new int[walks.size()];
        if (walks.isEmpty() || n <= 0) return out;
        int total = 0;
        for (Works.Walk pl : walks) total += pl.points.size();
        int given = 0;
        // With fewer men than walks, the later walks get 0.
        for (int i = 0; i < walks.size() && given < n; i++, given++) out[i] = 1;
        while (given < n) {
            int best = 0; double bestNeed = -1;
            for (int i = 0; i < walks.size(); i++) {
                // Math.max(1, total) keeps walks with no points from dividing by zero.
                double share = (double) walks.get(i).points.size() / Math.max(1, total) * n;
                double need = share - out[i];
                // On equal need the earlier walk wins.
                if (need > bestNeed) { bestNeed = need; best = i; }
            }
            out[best]++; given++;
        }
        return out;
    }

    /** Records a man's role; returns whether it changed. */
    private static boolean role(Post post, UUID id, String now) {
        String was = post.role.put(id, now);
        if (now.equals(was)) return false;
        // Clearing the kept place makes ring, insideOf or the breach code choose a new one.
        post.duty.remove(id); // a new post has a new place
        if ("breach".equals(was)) post.shieldsDown.add(id);
        return true;
    }

    private static void hold(ServerLevel level, Post post, AbstractRecruitEntity m, Vec3 pos, int deckY) {
        // leaving the breach lowers the shields raised for it
        if (post.shieldsDown.remove(m.m_20148_())) Orders.shields(m, false);
        post.duty.put(m.m_20148_(), pos);
        Vec3 t = m.getHoldPos();
        // re-issue the hold only when it has drifted or lapsed
        if (t == null || t.m_82557_(pos) > 1 || m.getFollowState() != 3)
            Orders.hold(m, pos);
    }

    /**
     * A place on a ring of the given radius about centre, at standing height; a lone man stands at
     * the centre.
     */
    private static Vec3 ring(ServerLevel level, Post post, UUID id, BlockPos centre, int i, int n,
            double radius) {
        // The half-step offset turns the ring: with 4 men at radius 6 the first stands about 4.24
        // blocks along each axis, not on an axis.
        double a = 2 * Math.PI * (i + 0.5) / Math.max(1, n);
        double x = centre.m_123341_() + 0.5 + (n > 1 ? radius * Math.sin(a) : 0);
        double z = centre.m_123343_() + 0.5 + (n > 1 ? radius * Math.cos(a) : 0);
        // Snapped to the centre of a block column.
        int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
        Vec3 p = new Vec3(cx + 0.5, Orders.standY(level, cx, cz, centre.m_123342_()), cz + 0.5);
        post.duty.put(id, p);
        return p;
    }

    /** A place a little inside the gate, toward the keep. */
    private static Vec3 insideOf(ServerLevel level, Post post, UUID id, long[] blocks, BlockPos keep,
            double into) {
        BlockPos near = BlockPos.m_274446_(GateWorks.centre(blocks));
        Vec3 p = toward(level, post, near, keep, into);
        post.duty.put(id, p);
        return p;
    }

    private static Vec3 toward(ServerLevel level, Post post, BlockPos from, BlockPos to, double d) {
        double dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        // When from and to share a column, dx and dz are 0 and the result is from itself.
        double len = Math.max(0.001, Math.hypot(dx, dz));
        // Example: from x 0 toward x 10 with d = 4 gives floor(4.5) = 4, so the man stands at 4.5.
        int x = (int) Math.floor(from.m_123341_() + 0.5 + dx / len * d);
        int z = (int) Math.floor(from.m_123343_() + 0.5 + dz / len * d);
        return new Vec3(x + 0.5, Orders.standY(level, x, z, from.m_123342_()), z + 0.5);
    }

    private static LivingEntity nearest(Entity from, List<LivingEntity> cs) {
        // MAX_VALUE squared is infinity, so any living one qualifies.
        return nearestWithin(from, cs, Double.MAX_VALUE);
    }

    /** The nearest living one within reach, or null. */
    private static LivingEntity nearestWithin(Entity from, List<LivingEntity> cs, double reach) {
        // Distances are compared squared, so reach is squared once here.
        LivingEntity best = null; double bd = reach * reach;
        for (LivingEntity e : cs) {
            if (!e.m_6084_()) continue;
            double d = e.m_20280_(from);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** A lost wall or a fresh breach is told to the owner at most once a minute. */
    private static final long ALARM_AFTER = 60_000L;

    static void tell(ServerLevel level, Post post, Works works, long now) {
        ServerPlayer lord = level.m_7654_() == null ? null
                : level.m_7654_().m_6846_().m_11259_(post.owner);
        // One minute gate shared by both messages; it restarts only when a message is actually
        // sent.
        if (lord == null || now - post.toldBreach < ALARM_AFTER) return;
        String said = null;
        if (works.wallLostNow) {
            said = "\u00a7cThe enemy holds the walls of \u00a7f" + post.seatName + "\u00a7c! \u00a77"
                    + (works.wallLost == Works.WallLost.KEEP
                    ? "The garrison falls back to the keep."
                    : "The garrison holds where it stands.");
        } else if (works.breach != null && now - works.breachSeenMs < 10_000L) {
            said = "\u00a7cThe wall of \u00a7f" + post.seatName + "\u00a7c is breached at \u00a7f"
                    + works.breach.m_123341_() + ", " + works.breach.m_123343_() + "\u00a7c! \u00a77"
                    + (works.breached == Works.Breached.PLUG
                    ? "The reserve goes to hold it." : "The garrison holds its posts.");
        }
        if (said == null) return;
        post.toldBreach = now;
        lord.m_213846_(Component.m_237113_(said));
    }

}
