package com.draroza.command;

import com.draroza.claims.Actors;
import com.draroza.siege.Escalade;
import com.draroza.siege.GateWorks;
import com.draroza.siege.MachineDrive;
import com.draroza.siege.RamRoad;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs an assault on a walled place each tick: wounded men fall back, rams and
 * ladders are crewed and driven, archers loose at the wall, and the foot moves
 * from line to line as the way in opens.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Assault {
    /**
     * All state is static; this class is never made.
     */
    private Assault() {}

    /** Below this a man falls back to the muster. */
    private static final int WOUNDED = 34;
    /** A held man rejoins once mended to this. */
    private static final int MENDED = 75;
    /** How long a line may take before we push on regardless. */
    private static final long LINE_MS = 240000L;

    /** A ladder being climbed, its station, and the men sent up it. */
    private record Climb(net.minecraft.world.entity.Entity ladder, Approach.Ladder way, Set<java.util.UUID> boarders) {}
    /**
     * Keyed by the ladder's UUID, the same id Approach.Ladder.ladder holds, so forget and
     * dropLadder can remove by it.
     */
    private static final Map<java.util.UUID, Climb> CLIMBS = new java.util.HashMap<>();

    /** Men up on the wall, and where each came up. */
    private static final Map<java.util.UUID, net.minecraft.world.phys.Vec3> ON_WALL = new java.util.HashMap<>();
    /** Men held out of the fight until they have mended. */
    private static final Set<java.util.UUID> WOUNDED_MEN = new HashSet<>();

    /** Advance every climb once a server tick; a ladder no longer alive is dropped. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CLIMBS.isEmpty()) return;
        // The loop works on a copy so ladders can be removed from CLIMBS during it.
        for (Climb c : new ArrayList<>(CLIMBS.values())) {
            if (!c.ladder.m_6084_()) { CLIMBS.remove(c.ladder.m_20148_()); continue; }
            Escalade.climbTick(c.ladder, c.way.spot, c.way.drill, c.boarders);
        }
    }

    /** Forget a siege's climbs, and which of its men are on the wall or wounded. */
    static void forget(Siege siege) {
        if (siege.approach == null) return;
        for (Approach.Ladder lad : siege.approach.ladders) if (lad.ladder != null) CLIMBS.remove(lad.ladder);
        for (Siege.Company c : siege.companies) for (java.util.UUID m : c.members) { ON_WALL.remove(m); WOUNDED_MEN.remove(m); }
    }

    /** Everyone currently sent up a ladder. */
    static Set<java.util.UUID> climbers() {
        Set<java.util.UUID> out = new HashSet<>();
        for (Climb c : CLIMBS.values()) out.addAll(c.boarders());
        return out;
    }

    /** A man is gone for good. */
    static void forgetMan(java.util.UUID m) {
        ON_WALL.remove(m);
        WOUNDED_MEN.remove(m);
        letGo(m);
    }

    /** Clear a man's siege engine orders. */
    static void letGo(java.util.UUID m) {
        com.siegemachinecompat.ai.SiegeMachineTargets.clearRamTarget(m);
        com.siegemachinecompat.ai.SiegeMachineTargets.clearLadderTarget(m);
        com.siegemachinecompat.ai.SiegeLadderAssignments.clear(m);
    }

    /** Stop a ladder and release its carrier and climbers. */
    static void dropLadder(Approach.Ladder x) {
        if (x == null) return;
        if (x.ladder != null) MachineDrive.stop(x.ladder);
        if (x.ladder != null) {
            Climb c = CLIMBS.remove(x.ladder);
            if (c != null) for (java.util.UUID m : c.boarders()) letGo(m);
        }
        if (x.carrier != null) letGo(x.carrier);
    }

    static Set<Siege.Company> step(net.minecraft.server.level.ServerLevel level,
                             com.draroza.core.RealmState state, Siege siege, Approach approach,
                             Map<Siege.Company, List<com.talhanation.recruits.entities.AbstractRecruitEntity>> men,
                             Doctrine.Rules rules, net.minecraft.server.level.ServerPlayer owner, long now) {
        Set<Siege.Company> placed = new HashSet<>();
        if (!approach.walled()) return placed;
        if (siege.phase == Siege.Phase.MUSTER || siege.phase == Siege.Phase.HOLD) return placed;

        // Every man the host brought.
        Set<java.util.UUID> ours = new HashSet<>();
        for (Siege.Company c : siege.companies) ours.addAll(c.members);
        // The assault proper needs the ASSAULT phase, the regroup time passed, and no general
        // fall-back.
        boolean fighting = siege.phase == Siege.Phase.ASSAULT && now >= siege.regroupUntil && !siege.fellBackAll;

        // Hurt men fall back to the muster and are held there until mended; mended men rejoin.
        com.draroza.realm.Realm mine = state.realm(siege.realmId);
        net.minecraft.world.phys.Vec3 muster = new net.minecraft.world.phys.Vec3(siege.mx + 0.5, siege.my, siege.mz + 0.5);
        for (var e : men.entrySet()) {
            for (var r : e.getValue()) {
                boolean was = WOUNDED_MEN.contains(r.m_20148_());
                // A man not yet held stays in the fight until he drops below WOUNDED, but a held
                // man must also be mended to MENDED before he rejoins. This gap keeps a man near
                // one threshold from flipping between fighting and falling back every tick.
                if (!com.draroza.siege.Rally.below(r, WOUNDED) && (!was || com.draroza.siege.Rally.mended(r, MENDED))) {
                    // Dropping his placed key makes his company redeploy to take him back in.
                    if (was) { WOUNDED_MEN.remove(r.m_20148_()); e.getKey().placed.remove(r.m_20148_()); }
                    continue;
                }
                // A man who has just fallen back comes off the wall and loses his placed key, so
                // his return counts as new.
                if (!was) { WOUNDED_MEN.add(r.m_20148_()); ON_WALL.remove(r.m_20148_()); e.getKey().placed.remove(r.m_20148_()); }
                // Men on a gun stay mounted and keep firing; any other mount is left.
                if (r.m_20202_() != null && !(r.m_20202_() instanceof ru.magistu.siegemachines.api.enitity.Shootable)) r.m_8127_();
                Orders.hold(r, muster);
                com.draroza.siege.Rally.dress(r, net.minecraft.core.BlockPos.m_274446_(muster), now);
            }
        }

        // A lost ram frees its driver, and the guns are laid on the next gate instead.
        if (approach.ram != null && gone(level, approach.ram, approach.road.isEmpty() ? net.minecraft.core.BlockPos.m_274446_(muster) : GateWorks.foot(approach.road.get(0)), now)) {
            if (approach.ramDriver != null) letGo(approach.ramDriver);
            approach.ram = null; approach.ramDriver = null;
            approach.ramDrill.newRam();
            int gate = approach.nextGate(level);
            // The battery holds at most 4 marks, and clearing laid makes the guns re-aim on the
            // next step.
            if (gate >= 0 && approach.battery.size() < 4) { approach.battery.add(GateWorks.foot(approach.road.get(gate))); approach.laid = false; }
            tell(owner, "§6Your ram is lost.§7 The guns are laid on the gate; bring up another ram and the army takes it.");
        }

        // A lost ladder is dropped, and the owner told where it stood.
        approach.ladders.removeIf(x -> {
            if (x.ladder == null || !gone(level, x.ladder, x.spot.top(), now)) return false;
            dropLadder(x);
            tell(owner, "§6A ladder is lost at " + x.spot.top().m_123341_() + ", " + x.spot.top().m_123343_() + ".");
            return true;
        });

        // --- Sort the fit men by role. ---
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> engineers = new ArrayList<>();
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> vanguard = new ArrayList<>();
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> main = new ArrayList<>();
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> archers = new ArrayList<>();
        for (Siege.Company c : siege.companies) {
            if (c.retreated) continue;
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> list = fit(men.get(c));
            switch (c.role) {
                case ENGINEERS -> engineers.addAll(list);
                case VANGUARD -> vanguard.addAll(list);
                case MAIN -> main.addAll(list);
                // The reserve joins the main body only once committed, or when all go in.
                case RESERVE -> { if (c.committed || siege.allIn) main.addAll(list); }
                case ARCHERS -> archers.addAll(list);
                default -> {}
            }
        }

        // Reserve the crews first, so no man is asked to drive two things at once.
        java.util.Set<java.util.UUID> crew = new java.util.HashSet<>();
        // The ram is crewed before the ladders, so it gets first pick. The driver is drawn from
        // engineers, then main, then vanguard, while carriers favour the vanguard over the main
        // body.
        com.talhanation.recruits.entities.AbstractRecruitEntity driver = approach.ram == null ? null
                : pickCrew(level, approach.ramDriver, engineers, main, vanguard, crew);
        approach.ramDriver = driver == null ? null : driver.m_20148_();
        if (driver != null) crew.add(driver.m_20148_());
        for (Approach.Ladder lad : approach.ladders) {
            com.talhanation.recruits.entities.AbstractRecruitEntity carrier =
                    pickCrew(level, lad.carrier, engineers, vanguard, main, crew);
            lad.carrier = carrier == null ? null : carrier.m_20148_();
            if (carrier != null) crew.add(carrier.m_20148_());
        }

        // --- Lay every manned gun on the battery, once. ---
        if (!approach.laid && !approach.battery.isEmpty() && owner != null) {
            int k = 0;
            for (var list : men.values()) for (var r : list) {
                if (!(r instanceof com.talhanation.recruits.entities.BowmanEntity b)) continue;
                if (!(b.m_20202_() instanceof ru.magistu.siegemachines.api.enitity.Shootable gun)) continue;
                // Guns are dealt round-robin over the battery marks. With 5 guns and 2 marks, the
                // marks go 0, 1, 0, 1, 0.
                com.draroza.recruits.EngineAim.lay(gun.asLivingEntity(), siege.owner, approach.battery.get(k++ % approach.battery.size()));
                b.setShouldStrategicFire(false);
                b.setShouldRanged(true);
            }
            // This is set even when no gun is manned. Adding a battery mark clears it, which lays
            // the guns again.
            approach.laid = true;
        }

        // What the archers loose at: the next gate, a ladder's head, the battery, the wall ahead.
        BlockPos wallMark = wallMark(level, approach);
        // The wall ahead is tried only once the assault proper is under way.
        if (wallMark == null && siege.phase == Siege.Phase.ASSAULT) wallMark = frontWall(siege, approach);
        // Failing all of those, the host's mark.
        if (wallMark == null) wallMark = new net.minecraft.core.BlockPos(siege.px, siege.py, siege.pz);

        // --- The archers go out first, even before the assault is under way. ---
        for (Siege.Company c : siege.companies) {
            if (c.role != Doctrine.Role.ARCHERS || c.retreated) continue;
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> list = fit(men.get(c));
            if (list.isEmpty()) continue;
            // Archers stand 18 blocks beyond the wall distance, and only before line 4.
            double d = approach.wallDist + 18;
            if (approach.line < 4) {
                placed.add(c);
                // The distance is in the key, so a changed wall distance redeploys the archers.
                deployOnce(level, c, "arch:" + (int) d, list, Formations.Kind.LINE, along(siege, d, slotLat(siege, c)), siege);
                // Men on foot loose at the wall; men on a gun were laid above.
                for (var r : list) {
                    if (r.m_20202_() instanceof ru.magistu.siegemachines.api.enitity.Shootable || wallMark == null) continue;
                    Orders.volley(r, scatter(wallMark, r, 4.0));
                }
            }
        }

        // Until the assault proper, nothing else moves, and nobody is left climbing.
        if (!fighting) {
            for (Approach.Ladder lad : approach.ladders) {
                if (lad.ladder == null) continue;
                Climb cl = CLIMBS.remove(lad.ladder);
                if (cl != null) for (java.util.UUID m : cl.boarders()) letGo(m);
            }
            return placed;
        }

        // --- Every ten seconds, look for engines again. ---
        if (now - approach.lookedForEngines > 10_000) {
            approach.lookedForEngines = now;
            Sieges.reacquire(level, siege, approach, owner);
        }

        // --- Drive the ram up the road. ---
        RamRoad.Status ram = RamRoad.Status.NO_RAM;
        net.minecraft.world.entity.Entity ramE = approach.ram == null ? null : level.m_8791_(approach.ram);
        if (ramE != null && !approach.road.isEmpty()) {
            ram = RamRoad.step(level, ramE, driver, approach.road, approach.ramDrill, now);
            // The message is sent only while ramNote is empty, and nothing here clears it, so it
            // is said once per approach.
            if ((ram == RamRoad.Status.STUCK || ram == RamRoad.Status.NO_ROUTE) && approach.ramNote.isEmpty()) {
                approach.ramNote = "stuck";
                // The ram cannot reach the gate, so the guns are laid on it instead. Said once.
                {
                    int g = approach.nextGate(level);
                    if (g >= 0 && approach.battery.size() < 4) { approach.battery.add(GateWorks.foot(approach.road.get(g))); approach.laid = false; }
                    net.minecraft.world.phys.Vec3 gc = g >= 0 ? GateWorks.centre(approach.road.get(g)) : null;
                    tell(owner, (ram == RamRoad.Status.NO_ROUTE
                            ? "§6The ram has no clear way to the gate"
                            : "§6The ram is stuck short of the gate")
                            + (gc == null ? "" : " at " + (int) Math.floor(gc.f_82479_) + ", " + (int) Math.floor(gc.f_82481_))
                            + "§7 (it needs a way five blocks wide that never rises more than a block at a time). The guns are laid on that gate instead.");
                }
            }
            // A ram that is done frees its driver to join the boarders and the foot below.
            if (ram == RamRoad.Status.DONE && driver != null) crew.remove(driver.m_20148_());
        }

        // The vanguard boards by the ladders; the main body joins them once the way in is a ladder.
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> boarders = new ArrayList<>();
        for (var r : vanguard) if (!crew.contains(r.m_20148_())) boarders.add(r);
        // On line 2, with a ladder as the way in, the main body climbs too.
        if (approach.line == 2 && isLadderWay(approach, approach.wayIn)) {
            for (var r : main) if (!crew.contains(r.m_20148_())) boarders.add(r);
        }

        // --- Deal the boarders out among the ladders. ---
        boolean ladderUp = false;
        for (int i = 0; i < approach.ladders.size(); i++) {
            Approach.Ladder lad = approach.ladders.get(i);
            net.minecraft.world.entity.Entity ladE = lad.ladder == null ? null : level.m_8791_(lad.ladder);
            if (ladE == null) continue;
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> assigned = new ArrayList<>();
            // Boarders are dealt out in turn. With 3 ladders and 7 boarders, ladder 0 gets
            // boarders 0, 3 and 6, ladder 1 gets 1 and 4, and ladder 2 gets 2 and 5.
            for (int k = i; k < boarders.size(); k += approach.ladders.size()) assigned.add(boarders.get(k));
            // Once the way in is set somewhere other than a ladder, nobody climbs.
            if (approach.line >= 2 && approach.wayIn != null && !isLadderWay(approach, approach.wayIn)) assigned.clear();
            com.talhanation.recruits.entities.AbstractRecruitEntity carrier =
                    lad.carrier == null ? null : Orders.find(level, lad.carrier);
            // Men already on the wall climb no more.
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> climbing = new ArrayList<>();
            for (var r : assigned) if (!ON_WALL.containsKey(r.m_20148_())) climbing.add(r);
            Escalade.Status es = Escalade.step(level, ladE, lad.spot, carrier, climbing, lad.drill, now,
                    // A man who reaches the wall holds where he came up.
                    r -> { ON_WALL.put(r.m_20148_(), r.m_20182_()); Orders.hold(r, r.m_20182_()); });
            // A ladder with no way to its wall is reported once.
            if (es == Escalade.Status.NO_ROUTE && !lad.told) {
                lad.told = true;
                tell(owner, "§6A ladder has no clear way to its stretch of wall at "
                        + lad.spot.top().m_123341_() + ", " + lad.spot.top().m_123343_() + "."
                        + "§7 Bring it nearer, or set it another stretch on Ways in.");
            }
            // Hand the climbers over to the per-tick climb.
            Set<java.util.UUID> ids = new HashSet<>();
            for (var r : climbing) ids.add(r.m_20148_());
            // The climb is replaced on every step, so the per-tick climb always works with the
            // current boarders.
            CLIMBS.put(ladE.m_20148_(), new Climb(ladE, lad, ids));
            // Drill stage 2 or beyond counts as a ladder that is up.
            if (lad.drill.over >= 2) ladderUp = true;
        }

        // The first breach the battery has made in the wall, if any.
        BlockPos breach = null;
        if (approach.survey != null) {
            // Each battery mark is checked within 6 blocks, and the first breach found is used.
            for (BlockPos b : approach.battery) { breach = com.draroza.siege.Breach.at(level, approach.survey, b, 6); if (breach != null) break; }
        }
        int g = approach.nextGate(level);

        if (approach.line == 1) {
            BlockPos way = null;
            // The outer gate is down once the next standing gate lies past it, or none stands.
            if (!approach.road.isEmpty() && (g < 0 || g > 0)) {
                way = BlockPos.m_274446_(GateWorks.centre(approach.road.get(0)));
            } else if (breach != null) way = breach;
            else if (ladderUp) {
                // The first ladder that is up becomes the way in.
                way = approach.ladders.stream().filter(x -> x.drill.over >= 2).findFirst()
                        .map(x -> x.spot.top()).orElse(null);
            }
            if (way != null) {
                to(approach, 2, now, way);
                tell(owner, isLadderWay(approach, way)
                        ? "§6Your men are up on the wall! §fThe vanguard follows them over."
                        : breach != null && way == breach
                        ? "§6The wall is breached! §fThe vanguard goes in."
                        : "§6The outer gate is down! §fThe vanguard goes in.");
            } else if (now - approach.lineMs > LINE_MS && approach.lineMs > 0 && g < 0) {
                // No gate stands and the line has run its time: push on.
                to(approach, 4, now, null);
            }
        } else if (approach.line == 2) {
            // Move on once two thirds of the vanguard are inside, there is no vanguard,
            // or the line has run its time.
            int in = 0, seen = 0;
            for (var r : vanguard) { seen++; if (inside(approach, r)) in++; }
            // Integer cross-multiplication tests for two thirds without rounding. With 6 in the
            // vanguard, 4 inside gives 12 >= 12 and the line moves on.
            if (seen == 0 || in * 3 >= seen * 2 || now - approach.lineMs > LINE_MS) {
                if (g >= 0) {
                    to(approach, 3, now, approach.wayIn);
                    tell(owner, "§6The bailey is ours. §fOn to the inner gate.");
                } else {
                    to(approach, 4, now, approach.wayIn);
                    tell(owner, "§6The way is open. §cOn to the town square!");
                }
            }
        } else if (approach.line == 3) {
            if (g < 0 || now - approach.lineMs > LINE_MS) {
                to(approach, 4, now, approach.wayIn);
                tell(owner, "§6The inner gate is down. §cOn to the town square!");
            }
        }
        // The first assault step starts the line timer; after that, to() restarts it.
        if (approach.lineMs == 0) approach.lineMs = now;

        // --- Place the foot. ---
        if (approach.line >= 4) {
            // Our men on the wall leave their formation.
            for (var u : ON_WALL.keySet()) {
                // From line 4 nobody is deployed here; only men on the wall are released from
                // formation.
                if (!ours.contains(u)) continue; var who = Orders.find(level, u); if (who != null) who.isInFormation = false;
            }
            return placed;
        }

        // Facing inward through the way in.
        net.minecraft.world.phys.Vec3 inward = approach.wayIn == null
                ? new net.minecraft.world.phys.Vec3(-siege.ax, 0, -siege.az)
                : approach.outward(approach.wayIn.m_123341_() + 0.5, approach.wayIn.m_123343_() + 0.5).m_82490_(-1);
        long[] next = g >= 0 ? approach.road.get(g) : null;

        // The main body walks with the ram while it is on its way; they are gathered
        // here and sent with it at the end.
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> escortMen = new ArrayList<>();
        for (Siege.Company c : siege.companies) {
            if (c.retreated || c.role == Doctrine.Role.ARCHERS || c.role == Doctrine.Role.BODYGUARD) continue;
            boolean reserveIn = c.role == Doctrine.Role.RESERVE && (c.committed || siege.allIn);
            if (c.role == Doctrine.Role.RESERVE && !reserveIn) continue;
            Doctrine.Role role = reserveIn ? Doctrine.Role.MAIN : c.role;
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> list = new ArrayList<>();
            for (var r : fit(men.get(c))) {
                if (crew.contains(r.m_20148_()) || ON_WALL.containsKey(r.m_20148_()) || r.m_20202_() != null) continue;
                list.add(r);
            }
            // A company counts as placed even when it has no men to deploy, or when it climbs
            // instead.
            placed.add(c);
            if (list.isEmpty()) continue;
            boolean van = role == Doctrine.Role.VANGUARD || role == Doctrine.Role.ENGINEERS;

            if (approach.line == 1) {
                // While the ram heads for a gate, the main body escorts it.
                if (role == Doctrine.Role.MAIN && ramE != null && approach.ramDrill.gate < approach.road.size() && ram != RamRoad.Status.NO_RAM) {
                    escortMen.addAll(list);
                    c.at = "escort";
                } else if (van && !approach.ladders.isEmpty() && role == Doctrine.Role.VANGUARD) {
                    // their way is the ladders
                } else {
                    double d = approach.wallDist + (van ? 24 : 30);
                    deployOnce(level, c, "line1:" + (int) d, list, c.form, along(siege, d, slotLat(siege, c)), siege);
                    for (var r : list) Orders.shields(r, true);
                }
            } else if (approach.line == 2) {
                // When the way in is a ladder, the main body and vanguard go up it instead.
                if (isLadderWay(approach, approach.wayIn) && (role == Doctrine.Role.MAIN || role == Doctrine.Role.VANGUARD)) continue;
                // Through the way in once the vanguard is inside; short of it until then.
                boolean through = role == Doctrine.Role.VANGUARD || vanguardIn(approach, vanguard);
                // A negative distance holds the company 3 blocks short of the way in.
                double d = through ? (van ? 8 : 4) : -3;
                net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.m_82539_(approach.wayIn).m_82549_(inward.m_82490_(d));
                deployOnce(level, c, "line2:" + (int) d, list, c.form, new double[]{at.f_82479_, at.f_82481_}, siege, inward, approach.wayIn.m_123342_());
            } else {
                net.minecraft.world.phys.Vec3 nc = next == null ? net.minecraft.world.phys.Vec3.m_82539_(approach.wayIn) : GateWorks.centre(next);
                net.minecraft.world.phys.Vec3 out = approach.outward(nc.f_82479_, nc.f_82481_);
                double d = van ? 8 : 14;
                net.minecraft.world.phys.Vec3 at = nc.m_82549_(out.m_82490_(d));
                if (role == Doctrine.Role.MAIN && ramE != null && ram != RamRoad.Status.DONE) {
                    // Until the ram is done, the main body escorts it to the inner gate.
                    escortMen.addAll(list);
                    c.at = "escort3";
                } else {
                    // The gate index is in the key, so a new next gate makes the company redeploy.
                    deployOnce(level, c, "line3:" + g + ":" + (int) d, list, c.form, new double[]{at.f_82479_, at.f_82481_}, siege, out.m_82490_(-1), (int) nc.f_82480_);
                }
            }
        }

        // Send the escort with the ram.
        if (!escortMen.isEmpty()) {
            // A changed escort drops the ram's old escort spot.
            int who = 0; for (var r : escortMen) who = who * 31 + r.m_20148_().hashCode();
            // Weak keys let an approach's entry go once the approach itself is no longer held.
            Integer had = ESCORTED.put(approach, who);
            // A new escort clears the old escort spot, so a fresh one is chosen.
            if (had == null || had != who) approach.ramDrill.escortAt = null;
            RamRoad.escort(level, ramE, approach.road, approach.ramDrill, escortMen);
        }

        // Our men on the wall with nothing to fight take the nearest enemy within reach.
        for (var e : new ArrayList<>(ON_WALL.entrySet())) {
            if (!ours.contains(e.getKey())) continue;
            var r = Orders.find(level, e.getKey()); if (r == null) continue;
            // A man keeps his current target while it lives.
            var t = r.m_5448_(); if (t != null && t.m_6084_()) continue;   // keep hitting what we have
            var foe = nearestFoe(level, state, mine, r, 10);
            if (foe != null) r.m_6710_(foe);
        }
        return placed;
    }

    /** When each missing engine was first missed. */
    private static final java.util.Map<java.util.UUID, Long> MISSING = new java.util.HashMap<>();
    /** An engine is gone once it has been missing for ten seconds from a loaded spot; unloaded is not gone. */
    private static boolean gone(net.minecraft.server.level.ServerLevel level, java.util.UUID engine,
                                BlockPos near, long now) {
        net.minecraft.world.entity.Entity e = level.m_8791_(engine);
        // A live sighting records where the engine stood and clears any missing timer, so the ten
        // seconds count only from the last time it was found.
        if (e != null) { SEEN.put(engine, e.m_20183_()); MISSING.remove(engine); return false; }
        BlockPos last = SEEN.getOrDefault(engine, near);
        // When there is no last spot, or the check on it fails, the timer is cleared, so an engine
        // is judged gone only after ten unbroken seconds of being missed.
        if (last == null || !level.m_46749_(last)) { MISSING.remove(engine); return false; }
        long first = MISSING.computeIfAbsent(engine, k -> now);
        if (now - first < 10_000) return false;
        // Both records are dropped, so the engine is reported gone only once.
        MISSING.remove(engine); SEEN.remove(engine); return true;
    }

    /** The escort last sent with each approach's ram, as a hash of its men. */
    private static final java.util.Map<Approach, Integer> ESCORTED = new java.util.WeakHashMap<>();

    /** Where each engine was last seen. */
    private static final java.util.Map<java.util.UUID, BlockPos> SEEN = new java.util.HashMap<>();

    /** Move to a new line, restarting its timer; the way in changes only if one is given. */
    private static void to(Approach approach, int line, long now, BlockPos way) {
        approach.line = line;
        approach.lineMs = now;
        if (way != null) approach.wayIn = way;
    }

    private static boolean isLadderWay(Approach approach, BlockPos way) {
        if (way == null) return false;
        for (Approach.Ladder lad : approach.ladders) if (lad.spot.top().equals(way)) return true;
        return false;
    }

    /** Whether a man stands inside the wall, measured from the approach's centre. */
    private static boolean inside(Approach approach, net.minecraft.world.entity.Entity e) {
        // Inside means nearer than 3 blocks short of the wall distance. With a wall distance of
        // 20, that is within 17 blocks.
        return Math.hypot(e.m_20185_() - (approach.px + 0.5), e.m_20189_() - (approach.pz + 0.5)) < approach.wallDist - 3;
    }

    private static boolean vanguardIn(Approach approach, List<com.talhanation.recruits.entities.AbstractRecruitEntity> vanguard) {
        int in = 0; for (var r : vanguard) if (inside(approach, r)) in++;
        // An empty vanguard counts as in.
        return vanguard.isEmpty() || in * 3 >= vanguard.size() * 2;
    }

    /** The living men of a list who are not held back as wounded. */
    private static List<com.talhanation.recruits.entities.AbstractRecruitEntity> fit(List<com.talhanation.recruits.entities.AbstractRecruitEntity> list) {
        List<com.talhanation.recruits.entities.AbstractRecruitEntity> out = new ArrayList<>();
        if (list == null) return out;
        for (var r : list) if (r.m_6084_() && !WOUNDED_MEN.contains(r.m_20148_())) out.add(r);
        return out;
    }

    /** A man to drive a ram or carry a ladder: keep the one we had, else the first free one. */
    private static com.talhanation.recruits.entities.AbstractRecruitEntity pickCrew(
            net.minecraft.server.level.ServerLevel level, java.util.UUID had,
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> first,
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> second,
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> third,
            java.util.Set<java.util.UUID> taken) {
        // A kept crewman is held only while he is still among the candidate lists and not wounded.
        // Orders.find may still return null.
        if (had != null && !taken.contains(had)) {
            boolean still = false;
            for (var list : List.of(first, second, third)) for (var r : list) if (r.m_20148_().equals(had)) { still = true; break; }
            if (still && !WOUNDED_MEN.contains(had)) return Orders.find(level, had);
            // He is no longer among these men: release his engine orders.
            if (!still) letGo(had);
        }
        for (var list : List.of(first, second, third)) { for (var r : list) {
            if (taken.contains(r.m_20148_())) continue;
            // skip men mounted on a gun
            if (r.m_20202_() instanceof ru.magistu.siegemachines.api.enitity.Shootable) continue;
            if (ON_WALL.containsKey(r.m_20148_())) continue;   // already on the wall
            return r;
        }}
        return null;
    }

    /** A point d blocks out from the host's mark, lat blocks to the side. */
    private static double[] along(Siege siege, double d, double lat) {
        // The side offset runs along (az, -ax), square to the facing. For example, with ax=1,
        // az=0, d=10 and lat=2, the point is (px+10.5, pz-1.5).
        return new double[]{siege.px + 0.5 + siege.ax * d + siege.az * lat,
                siege.pz + 0.5 + siege.az * d - siege.ax * lat};
    }

    private static double slotLat(Siege siege, Siege.Company c) {
        int lanes = 0;
        for (Siege.Company o : siege.companies) if (o.slot >= 0) lanes++;
        // Lanes are centred on the host's line. With 3 slotted companies and a lane of 4, slots 0,
        // 1 and 2 sit at -4, 0 and +4. With 4 companies they sit at -6, -2, +2 and +6. A company
        // with no slot stands on the centre line.
        return c.slot < 0 ? 0 : (c.slot - (lanes - 1) / 2.0) * siege.lane;
    }

    private static void deployOnce(net.minecraft.server.level.ServerLevel level, Siege.Company c, String key,
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> men, Formations.Kind form, double[] at,
            Siege siege) {
        deployOnce(level, c, key, men, form, at, siege, new net.minecraft.world.phys.Vec3(-siege.ax, 0, -siege.az), siege.my);
    }

    private static void deployOnce(net.minecraft.server.level.ServerLevel level, Siege.Company c, String key,
            List<com.talhanation.recruits.entities.AbstractRecruitEntity> men, Formations.Kind form, double[] at,
            Siege siege, net.minecraft.world.phys.Vec3 facing, int hintY) {
        // Re-order only when the company moves to a new key or a man is new to it.
        boolean stale = !key.equals(c.at);
        // The company redeploys if its key changed or any man's recorded key differs from the
        // current one. Clearing a man's placed entry therefore forces a redeploy the next time he
        // is listed.
        for (var m : men) if (stale || !key.equals(c.placed.get(m.m_20148_()))) { stale = true; break; }
        if (!stale) return;
        c.at = key;
        for (var m : men) c.placed.put(m.m_20148_(), key);
        Orders.deploy(level, men, form, at[0], at[1], facing.f_82479_, facing.f_82481_, hintY);
        for (var m : men) Orders.stance(m, 0);
    }

    /** The wall ahead: wallDist out from the host's mark, or the nearest wall within eight blocks of there. */
    private static BlockPos frontWall(Siege siege, Approach approach) {
        if (approach.survey == null || approach.wallDist <= 0) return null;
        int x = (int) Math.floor(siege.px + 0.5 + siege.ax * approach.wallDist);
        int z = (int) Math.floor(siege.pz + 0.5 + siege.az * approach.wallDist);
        // search outward in square rings for the nearest wall
        for (int r = 0; r <= 8; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            if (!approach.survey.isWall(x + dx, z + dz)) continue;
            int y = approach.survey.topAt(x + dx, z + dz);
            // Integer.MIN_VALUE from topAt means no top was found, so the search goes on.
            if (y != com.draroza.siege.Survey.UNKNOWN) return new BlockPos(x + dx, y, z + dz);
        }
        return null;
    }

    /** Where the archers loose: above the next gate, else a ladder's head, else the first battery mark. */
    private static BlockPos wallMark(net.minecraft.server.level.ServerLevel level, Approach approach) {
        int g = approach.nextGate(level);
        if (g >= 0) {
            net.minecraft.world.phys.Vec3 c = GateWorks.centre(approach.road.get(g));
            // The archers aim 4 blocks above the gate's centre.
            return BlockPos.m_274561_(c.f_82479_, c.f_82480_ + 4, c.f_82481_);
        }
        if (!approach.ladders.isEmpty()) return approach.ladders.get(0).spot.top();
        if (!approach.battery.isEmpty()) return approach.battery.get(0);
        return null;
    }

    /** A man's own spot within rad of a point, fixed by his UUID. */
    private static BlockPos scatter(BlockPos at, com.talhanation.recruits.entities.AbstractRecruitEntity r, double rad) {
        // The low 16 bits of the UUID set the angle and the next 8 bits the distance. For example,
        // low bits of 0x4000 give 0.25 of a turn (90°), and a distance byte of 255 gives the full
        // rad. The same man always gets the same spot, so archers spread over the mark without
        // drifting.
        long h = r.m_20148_().getLeastSignificantBits();
        double ang = ((h & 0xffffL) / 65536.0) * 2 * Math.PI;
        double d = (((h >>> 16) & 0xffL) / 255.0) * rad;
        return BlockPos.m_274561_(at.m_123341_() + 0.5 + d * Math.cos(ang), at.m_123342_(),
                at.m_123343_() + 0.5 + d * Math.sin(ang));
    }

    /** The nearest living man within reach of a realm we are at war with, leaving out creative and spectator players. */
    private static net.minecraft.world.entity.LivingEntity nearestFoe(net.minecraft.server.level.ServerLevel level,
            com.draroza.core.RealmState state, com.draroza.realm.Realm mine,
            net.minecraft.world.entity.Entity r, double reach) {
        if (mine == null) return null;
        net.minecraft.world.entity.LivingEntity best = null;
        double bestD = reach * reach;
        for (net.minecraft.world.entity.LivingEntity e : level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                r.m_20191_().m_82400_(reach), LivingEntity::m_6084_)) {
            java.util.UUID who = Actors.principal(e);
            // Anyone with no principal, and any member of our own realm, is skipped.
            if (who == null || mine.isMember(who)) continue;
            com.draroza.realm.Realm theirs = state.realmOf(who);
            // Only realms at active war with ours count as foes.
            if (theirs == null || com.draroza.war.Wars.activeBetween(state, mine.id, theirs.id) == null) continue;
            if (e instanceof net.minecraft.world.entity.player.Player p && (p.m_7500_() || p.m_5833_())) continue;
            double d = e.m_20280_(r); if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private static void tell(net.minecraft.server.level.ServerPlayer owner, String s) {
        if (owner != null) owner.m_213846_(net.minecraft.network.chat.Component.m_237113_(s));
    }
}
