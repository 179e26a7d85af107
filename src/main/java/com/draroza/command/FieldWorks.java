/*
 * Keeps the ram and ladder orders that players give by hand, and drives them from the server tick.
 * The order methods `ramTo`, `ladderTo`, `climb` and `halt` each pick an engine and a crewman and
 * check the route through `MachineDrive`. The first two then record a job in `RAMS` or `LADDERS`,
 * keyed by the engine's UUID. Each tick, the engines are driven, ladder climbs advance, and the
 * remembered engines in `KNOWN` are held or climbed. Every twentieth tick, `second` checks each
 * job for a ten-minute timeout, lost entities and the status from `RamRoad` or `Escalade`, and
 * ends it through `endRam` or `endLadder` with a line to the lord. All state is static and shared
 * by every player.
 */
package com.draroza.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.siegemachinecompat.ai.SiegeMachineTargets;
import com.draroza.Draroza;
import com.draroza.recruits.StrategicFire;
import com.draroza.siege.Escalade;
import com.draroza.siege.GateWorks;
import com.draroza.siege.LadderMen;
import com.draroza.siege.MachineDrive;
import com.draroza.siege.RamRoad;
import com.draroza.siege.Route;
import com.draroza.siege.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * Orders the player gives by hand to his rams and siege ladders: his men drive
 * a ram to a gate or a spot on the ground, carry a ladder to a stretch of wall,
 * and send the chosen companies up it.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class FieldWorks {
    private FieldWorks() {}

    /**
     * One hand-given ram order. A gate order puts the gateway into `road` and leaves `to` null; a
     * ground order sets `to` and leaves `road` empty. `second` picks its branch by testing
     * `road.isEmpty()`. `started` is wall-clock milliseconds, used for the ten-minute limit.
     */
    private static final class RamJob {
        UUID lord;
        UUID ram;
        UUID driver;
        final List<long[]> road = new ArrayList<>();
        BlockPos to;
        final RamRoad.Drill drill = new RamRoad.Drill();
        long started;
    }

    /**
     * One hand-given ladder order. `spot` is the stretch of wall chosen by `spotNear`. `boarders`
     * holds the UUIDs of the men meant to climb, and both `ladderTo` and `climb` can add to it.
     */
    private static final class LadderJob {
        UUID lord;
        UUID ladder;
        UUID carrier;
        Survey.LadderSpot spot;
        final Escalade.Drill drill = new Escalade.Drill();
        final List<UUID> boarders = new ArrayList<>();
        long started;
    }

    /**
     * Keyed by the engine's UUID, so an engine holds at most one job of each kind. A new order on
     * the same engine replaces the old job.
     */
    private static final Map<UUID, RamJob> RAMS = new HashMap<>();
    private static final Map<UUID, LadderJob> LADDERS = new HashMap<>();
    /** Every engine that has entered a server level. */
    private static final Set<Machine> KNOWN = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Counts END phases of server ticks, so that `second` runs on every twentieth one.
     */
    private static int tick;

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // The set holds its machines weakly, so it does not keep them alive. The tick loop drops
        // machines that fail its first test.
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof Machine m) KNOWN.add(m);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires for both phases. Acting only on END makes each server tick count
        // once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        tick++;

        for (ServerLevel l : server.m_129785_()) {
            // Each level is driven inside its own try, so a failure in one level still lets the
            // other levels and the rest of this handler run. Failures are logged only at debug
            // level.
            try { MachineDrive.tick(l); } catch (Throwable t) {
                Draroza.LOGGER.debug("[Draroza] engine drive failed a tick: {}", t.toString());
            }
        }
        // Every tick for the climb itself.
        for (LadderJob j : LADDERS.values()) {
            for (ServerLevel l : server.m_129785_()) {
                // A ladder job advances in the first level where its ladder is found. If the
                // ladder is found in no level, the job is skipped here and later ended by
                // `second`, because `levelOf` returns null.
                var e = l.m_8791_(j.ladder);
                if (e != null) {
                    Escalade.climbTick(e, j.spot, j.drill, j.boarders);
                    break;
                }
            }
        }
        // Known engines: those with a recruit at the controls are kept still, and
        // men on ladders outside any assault or ladder job are handled here.
        if (!KNOWN.isEmpty()) {
            Set<UUID> skip = null;
            // The loop runs over a copy because dead machines are removed from `KNOWN` during it.
            for (Machine m : new ArrayList<>(KNOWN)) {
                if (m.m_213877_()) {
                    KNOWN.remove(m);
                    continue;
                }
                if (!(m.m_9236_() instanceof ServerLevel l)) continue;
                if (m.m_6688_() instanceof AbstractRecruitEntity) {
                    MachineDrive.still(m);
                }
                if (m instanceof SiegeLadder ladder) {
                    // The skip set is built at most once per tick, and only if a ladder turns up.
                    // It holds the assault climbers and every job's boarders, so `LadderMen.tick`
                    // leaves those men to their own handlers.
                    if (skip == null) {
                        skip = new HashSet<>(Assault.climbers());
                        for (LadderJob j : LADDERS.values()) skip.addAll(j.boarders);
                    }
                    try { LadderMen.tick(l, ladder, skip, FieldWorks::holdTheWall); }
                    catch (Throwable t) {
                        Draroza.LOGGER.debug("[Draroza] ladder climb failed a tick: {}", t.toString());
                    }
                }
            }
        }
        // For example, tick 40 runs `second` and tick 41 does not. When both maps are empty the
        // check is skipped entirely.
        if (tick % 20 != 0 || (RAMS.isEmpty() && LADDERS.isEmpty())) return;
        second(server);
    }

    /** A footman who reaches the top takes the wall and holds it. */
    static void holdTheWall(AbstractRecruitEntity man, BlockPos at) {
        // Hold the spot with shields up.
        Orders.hold(man, Vec3.m_82539_(at));
        Orders.stance(man, 0);
        Orders.shields(man, true);
    }

    /**
     * Both loops run over copies of the map values, because `endRam` and `endLadder` remove
     * entries from the maps. 10 * 60_000 ms is ten minutes from the order.
     */
    private static void second(MinecraftServer server) {
        long now = System.currentTimeMillis();
        for (RamJob j : new ArrayList<>(RAMS.values())) {
            var lord = server.m_6846_().m_11259_(j.lord);
            var l = levelOf(server, j.ram);
            var ram = l == null ? null : l.m_8791_(j.ram);
            if (ram == null || !ram.m_6084_() || now - j.started > 10 * 60_000L) {
                endRam(server, j);
                continue;
            }
            // Without a live driver the job ends at once, even if the ram is already moving. A
            // lord who is offline gets no message, because `tell` drops it.
            var driver = j.driver == null ? null : Orders.find(l, j.driver);
            if (driver == null || !driver.m_6084_()) {
                tell(lord, "§7The ram's driver is gone; the ram stands.");
                endRam(server, j);
                continue;
            }
            // A gate job is stepped by `RamRoad`. Any status other than NO_ROUTE, STUCK or DONE
            // leaves the job to be checked again on the next pass.
            if (!j.road.isEmpty()) {
                var status = RamRoad.step(l, ram, driver, j.road, j.drill, now);
                if (status == RamRoad.Status.NO_ROUTE) {
                    tell(lord, "§cThe ram has no clear way to that gate. §7It needs a way five blocks wide that never rises more than a block at a time.");
                    endRam(server, j);
                    continue;
                }
                if (status == RamRoad.Status.STUCK) {
                    tell(lord, "§6The ram is stuck short of the gate. §7Clear the way, or bring it round by hand.");
                    endRam(server, j);
                    continue;
                }
                if (status == RamRoad.Status.DONE) {
                    tell(lord, "§aThe gate is down. §7Your man gets off the ram.");
                    endRam(server, j);
                    continue;
                }
            } else {
                // A ground job: until the driver rides the ram, he walks to it and mounts once he
                // is within 3.5 blocks.
                if (driver.m_20202_() != ram) {
                    // The driver walks to the ram and mounts it once close enough.
                    if (driver.m_20270_(ram) <= 3.5) driver.m_7998_(ram, true);
                    else Orders.hold(driver, ram.m_20182_());
                }
                // The drive is re-issued on every pass with a 2.0-block tolerance. Only NO_ROUTE,
                // STUCK or ARRIVED end the job.
                var dr = MachineDrive.drive(l, ram, driver.m_20148_(), j.to, 2.0, Route.Size.RAM, 0);
                if (dr.status == MachineDrive.Status.NO_ROUTE || dr.status == MachineDrive.Status.STUCK) {
                    tell(lord, "§cThe ram cannot get there. §7It needs a way five blocks wide that never rises more than a block at a time.");
                    endRam(server, j);
                } else if (dr.status == MachineDrive.Status.ARRIVED) {
                    tell(lord, "§aThe ram is there.");
                    endRam(server, j);
                }
            }
        }

        for (LadderJob j : new ArrayList<>(LADDERS.values())) {
            var lord = server.m_6846_().m_11259_(j.lord);
            var l = levelOf(server, j.ladder);
            var ladder = l == null ? null : l.m_8791_(j.ladder);
            if (ladder == null || !ladder.m_6084_() || now - j.started > 10 * 60_000L) {
                endLadder(server, j);
                continue;
            }
            var carrier = j.carrier == null ? null : Orders.find(l, j.carrier);
            // Boarders are looked up again on each pass. Men who are missing or fail the check are
            // left out of this step but stay in `j.boarders`.
            List<AbstractRecruitEntity> boarders = new ArrayList<>();
            for (UUID id : j.boarders) {
                var b = Orders.find(l, id);
                if (b != null && b.m_6084_()) boarders.add(b);
            }
            var status = Escalade.step(l, ladder, j.spot, carrier, boarders, j.drill, now,
                b -> holdTheWall(b, b.m_20183_()));
            if (status == Escalade.Status.NO_ROUTE) {
                tell(lord, "§cThe ladder has no clear way to that wall. §7Bring it nearer, or pick another stretch.");
                endLadder(server, j);
                continue;
            }
            if (status == Escalade.Status.DONE) {
                tell(lord, "§a" + j.drill.over + (j.drill.over == 1 ? " man is" : " men are") + " over the wall.");
                endLadder(server, j);
                continue;
            }
            // A ladder that is set with no boarders ends its job, which frees the ladder. A later
            // `climb` then uses its free-ladder path to seat men on it.
            if (status == Escalade.Status.SET && j.boarders.isEmpty()) {
                tell(lord, "§aThe ladder is set against the wall. §7Pick companies on Orders, then Climb!");
                endLadder(server, j);
            }
        }
    }

    /**
     * Calling this for a job already removed is harmless, because the map removal is a no-op. It
     * also clears the driver's ram target.
     */
    private static void endRam(MinecraftServer server, RamJob j) {
        RAMS.remove(j.ram);
        MachineDrive.stop(j.ram);
        if (j.driver != null) SiegeMachineTargets.clearRamTarget(j.driver);
    }

    private static void endLadder(MinecraftServer server, LadderJob j) {
        LADDERS.remove(j.ladder);
        MachineDrive.stop(j.ladder);
        if (j.carrier != null) {
            SiegeMachineTargets.clearLadderTarget(j.carrier);
            com.siegemachinecompat.ai.SiegeLadderAssignments.clear(j.carrier);
        }
    }

    /**
     * Searches every level in turn. Returns null when the entity is in none of them.
     */
    private static ServerLevel levelOf(MinecraftServer server, UUID entity) {
        for (ServerLevel l : server.m_129785_()) if (l.m_8791_(entity) != null) return l;
        return null;
    }

    /**
     * A null player, such as a lord who is offline, gets nothing. The job goes on regardless.
     */
    private static void tell(ServerPlayer p, String line) {
        if (p != null) p.m_213846_(Component.m_237113_(line));
    }

    // --- target finding ------------------------------------------------------

    private static boolean mine(ServerPlayer p, Entity crew) {
        // False for null, because the instanceof test fails. True only for a recruit whose owner
        // UUID equals the player's.
        return crew instanceof AbstractRecruitEntity r
            && p.m_20148_().equals(r.getOwnerUUID());
    }

    /** The marked engine, or else the nearest engine of the kind wanted that is free for him to order. */
    private static Entity engine(ServerPlayer p, int marked, boolean ladder) {
        // `marked` is an entity id, and a negative value means nothing is marked. A marked engine
        // of the right kind within 64 blocks decides the answer alone: if it is not free the
        // result is null, with no fallback search.
        var l = p.m_284548_();
        if (marked >= 0) {
            Entity e = l.m_6815_(marked);
            if (e != null && e.m_20270_(p) <= 64 && (ladder ? e instanceof SiegeLadder : e instanceof Useable u && u.getUsage() == Useable.UsageType.RAM)) return free(p, e) ? e : null;
        }
        Entity best = null;
        double bd = Double.MAX_VALUE;
        // Otherwise the search covers 40 blocks out horizontally and 16 vertically, and the
        // nearest free engine wins by squared distance. Jobs held by other lords are checked by
        // the callers, not here.
        var box = p.m_20191_().m_82377_(40, 16, 40);
        for (Machine m : l.m_6443_(Machine.class, box, Entity::m_6084_)) {
            if ((ladder ? (Object)m instanceof SiegeLadder : m.getUsage() == Useable.UsageType.RAM) && free(p, m)) {
                double d = m.m_20280_(p);
                if (d < bd) { bd = d; best = m; }
            }
        }
        return best;
    }

    private static boolean free(ServerPlayer p, Entity engine) {
        // An engine in a siege assault is the siege's to drive.
        if (Sieges.inAssault(p.f_8924_, engine.m_20148_())) return false;
        // The crew is the engine's `m_6688_()` if it has one, or else its `m_146895_()`. The
        // engine is free when there is no crew, when the crew is the player himself, or when the
        // crew is his own recruit.
        Entity crew = engine.m_6688_() != null ? engine.m_6688_() : engine.m_146895_();
        return crew == null || crew == p || mine(p, crew);
    }

    /** A man who is not under automatic orders and not marching. */
    private static boolean handy(ServerPlayer p, AbstractRecruitEntity r) {
        return !Orders.automatic(r) && Transfers.marchingTo(p.f_8924_, r.m_20148_()).isEmpty();
    }

    /**
     * Public query: true while either a ram job or a ladder job holds the engine.
     */
    public static boolean busy(UUID engine) {
        return RAMS.containsKey(engine) || LADDERS.containsKey(engine);
    }

    /**
     * The man who drives: his recruit already at the controls, or else the
     * nearest free man on foot (bowmen count as 20 blocks farther, so other
     * men are picked first).
     */
    private static AbstractRecruitEntity crewman(ServerPlayer p, Entity engine, Set<UUID> not) {
        if (mine(p, engine.m_6688_()))
            return (AbstractRecruitEntity) engine.m_6688_();
        AbstractRecruitEntity best = null;
        double bd = Double.MAX_VALUE;
        // Candidates stand within 32 blocks of the engine's box, belong to the player, have a null
        // `m_20202_()`, are not in `not`, and pass `handy`.
        for (var r : p.m_284548_().m_6443_(AbstractRecruitEntity.class,
                engine.m_20191_().m_82400_(32),
                r -> r.m_6084_() && p.m_20148_().equals(r.getOwnerUUID()) && r.m_20202_() == null
                    && !not.contains(r.m_20148_()) && handy(p, r))) {
            // The 400 is added to the squared distance. For example, a bowman at 5 blocks scores
            // 25 + 400 = 425, and a footman at 20 blocks scores 400, so the footman is picked.
            double d = r.m_20280_(engine) + (r instanceof com.talhanation.recruits.entities.BowmanEntity ? 400 : 0);
            if (d < bd) { bd = d; best = r; }
        }
        return best;
    }

    // --- the orders themselves -----------------------------------------------

    /** The same click twice by accident is not two orders: a short cooldown. */
    private static final Map<java.util.UUID, Long> LAST_ORDER = new java.util.HashMap<>();

    private static boolean tooSoon(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST_ORDER.get(p.m_20148_());
        // The time is stored only when an order is accepted, so refused clicks do not stretch the
        // window. With an order at 0 ms, a click at 1000 ms is refused and one at 1600 ms goes
        // through.
        if (last != null && now - last < 1500) return true;
        LAST_ORDER.put(p.m_20148_(), now);
        return false;
    }

    /**
     * Returns the line to show the player. On success a job is recorded, and its first drive has
     * already been issued.
     */
    public static String ramTo(ServerPlayer p, int marked) {
        if (tooSoon(p)) return "§7Your men are still taking the last order.";
        var l = p.m_284548_();
        var look = StrategicFire.lookBlock(p, 160);
        if (look == null) return "§7Look at the gate, or the ground, the ram should go to.";
        Entity ram = engine(p, marked, false);
        if (ram == null) return "§7No free ram of yours within 40 blocks. §8(One another lord's men are on, or your siege's own, is not yours to order by hand.)";
        RamJob held = RAMS.get(ram.m_20148_());
        if (held != null && !held.lord.equals(p.m_20148_())) return "§7Another lord's men are taking that ram.";

        // The player's own earlier job on this ram is ended before a driver is looked for. If no
        // driver is then found, the ram is left with no job.
        RamJob old = RAMS.remove(ram.m_20148_());
        if (old != null) endRam(p.f_8924_, old);
        var driver = crewman(p, ram, Set.of());
        if (driver == null) return "§7None of your men is near the ram to drive it.";
        RamJob j = new RamJob();
        j.lord = p.m_20148_();
        j.ram = ram.m_20148_();
        j.driver = driver.m_20148_();
        j.started = System.currentTimeMillis();

        // A gate block within three blocks of the look turns the order into a gate order.
        // Otherwise the look is treated as ground.
        long[] gate = gateNear(l, look);
        if (gate != null) {
            // The ram is driven to the ground in front of the gate, unless it
            // already stands within two blocks of it.
            BlockPos front = RamRoad.front(l, gate, ram);
            // If `front` is null the order is refused. A ram within 2 blocks, measured
            // horizontally from the centre of `front`, is not driven. Otherwise only a NO_ROUTE
            // answer from the drive refuses the order.
            if (front == null || (Math.hypot(ram.m_20185_() - (front.m_123341_() + 0.5), ram.m_20189_() - (front.m_123343_() + 0.5)) > 2.0
                    && MachineDrive.drive(l, ram, driver.m_20148_(), front, 1.5, Route.Size.RAM, 8).status
                        == MachineDrive.Status.NO_ROUTE)) {
                return "§cThe ram has no clear way to that gate. §7It needs a way five blocks wide that never rises more than a block at a time.";
            }
            // The gateway becomes the ram's road, and `second` hands it to `RamRoad.step` from
            // then on.
            j.road.add(gate);
            RAMS.put(j.ram, j);
            var c = GateWorks.centre(gate);
            return "§a" + driver.m_5446_().getString() + " drives the ram to the gate at " + (int) Math.floor(c.f_82479_)
                + ", " + (int) Math.floor(c.f_82481_) + " §7and beats it down.";
        }

        // The ground is searched from one block above the look. `Route.NONE` means there is
        // nowhere to stand.
        int y = Route.groundAt(l, look.m_123341_(), look.m_123343_(), look.m_123342_() + 1);
        if (y == Route.NONE) return "§7The ram cannot stand there.";
        j.to = new BlockPos(look.m_123341_(), y, look.m_123343_());
        // The first drive starts here, and `second` repeats it every twenty ticks after that.
        if (MachineDrive.drive(l, ram, driver.m_20148_(), j.to, 2.0, Route.Size.RAM, 0).status
                == MachineDrive.Status.NO_ROUTE)
            return "§cThe ram has no clear way there. §7It needs a way five blocks wide that never rises more than a block at a time.";
        RAMS.put(j.ram, j);
        return "§a" + driver.m_5446_().getString() + " drives the ram there.";
    }

    /**
     * Returns the line to show the player. The spot is found before any crewman is chosen, so a
     * bad wall is refused first.
     */
    public static String ladderTo(ServerPlayer p, int marked, List<UUID> groups) {
        if (tooSoon(p)) return "§7Your men are still taking the last order.";
        var l = p.m_284548_();
        var look = StrategicFire.lookBlock(p, 160);
        if (look == null) return "§7Look at the stretch of wall the ladder should go up.";
        Entity ladder = engine(p, marked, true);
        if (ladder == null) return "§7No free siege ladder of yours within 40 blocks. §8(One another lord's men are on, or your siege's own, is not yours to order by hand.)";
        LadderJob held = LADDERS.get(ladder.m_20148_());
        if (held != null && !held.lord.equals(p.m_20148_())) return "§7Another lord's men are taking that ladder.";
        Survey.LadderSpot spot = spotNear(l, look, ladder.m_20182_());
        if (spot == null) return "§7No stretch of wall there the ladder can take: it must be 3 to 8 blocks high, with firm, dry ground before it.";

        // `taken` starts with the carrier, so he is never listed among the boarders.
        Set<UUID> taken = new HashSet<>();
        var carrier = crewman(p, ladder, taken);
        if (carrier == null) return "§7None of your men is near the ladder to carry it.";
        taken.add(carrier.m_20148_());
        // The player's old job on this ladder ends only once a carrier has been found.
        LadderJob old = LADDERS.remove(ladder.m_20148_());
        if (old != null) endLadder(p.f_8924_, old);

        // A ladder more than a few blocks from the foot of the wall is driven there first.
        double off = Math.hypot(ladder.m_20185_() - (spot.base().m_123341_() + 0.5), ladder.m_20189_() - (spot.base().m_123343_() + 0.5));
        // The distance is measured horizontally from the ladder to the centre of the spot's base.
        // Beyond 3.5 blocks, the ladder is driven there with a 2.5-block tolerance.
        if (off > 3.5 && MachineDrive.drive(l, ladder, carrier.m_20148_(), spot.base(), 2.5, Route.Size.LADDER, 0)
                .status == MachineDrive.Status.NO_ROUTE)
            return "§cThe ladder has no clear way to that wall. §7Bring it nearer, or pick another stretch.";

        LadderJob j = new LadderJob();
        j.lord = p.m_20148_();
        j.ladder = ladder.m_20148_();
        j.carrier = carrier.m_20148_();
        j.spot = spot;
        j.started = System.currentTimeMillis();
        for (UUID g : groups) {
            for (var r : Orders.own(p, g, 96)) {
                // Boarders come from each chosen company through `Orders.own(p, g, 96)`. Men are
                // skipped when they are taken or fail `handy`, and no more are added once the list
                // holds 48.
                if (taken.contains(r.m_20148_()) || j.boarders.size() >= 48 || !handy(p, r)) continue;
                j.boarders.add(r.m_20148_());
            }
        }
        LADDERS.put(j.ladder, j);
        return "§a" + carrier.m_5446_().getString() + " carries the ladder to the wall at "
            + spot.top().m_123341_() + ", " + spot.top().m_123343_() + " (" + spot.height() + " high)"
            + (j.boarders.isEmpty()
                ? "§7. Pick companies on Orders and press Climb! once it is set."
                : "§a; " + j.boarders.size() + " men will go up it.");
    }

    /** The selected companies go up the ladder standing nearest the player. */
    public static String climb(ServerPlayer p, List<UUID> groups) {
        // Two paths: the men join the player's nearest ladder job, or, failing that, they are
        // seated on the nearest free ladder.
        if (groups.isEmpty()) return "§7Pick the companies to climb on the Orders page first.";
        var l = p.m_284548_();
        // His nearest ladder job within 64 blocks takes the men as boarders.
        LadderJob job = null;
        // 64 * 64 is the squared form of 64 blocks, to match the squared distances compared below.
        double bd = 64 * 64;
        for (LadderJob j : LADDERS.values()) {
            if (!j.lord.equals(p.m_20148_())) continue;
            var e = l.m_8791_(j.ladder);
            if (e != null && e.m_20280_(p) < bd) { bd = e.m_20280_(p); job = j; }
        }
        List<AbstractRecruitEntity> men = new ArrayList<>();
        for (UUID g : groups) men.addAll(Orders.own(p, g, 96));

        if (job != null) {
            int n = 0;
            for (var r : men) {
                // Men already boarding, the carrier and men who fail `handy` are skipped, and `n`
                // counts only the new ones.
                if (!job.boarders.contains(r.m_20148_()) && !r.m_20148_().equals(job.carrier) && handy(p, r)) {
                    job.boarders.add(r.m_20148_());
                    n++;
                }
            }
            return "§a" + n + " more men will go up the ladder.";
        }
        // Otherwise the nearest free ladder: a man holds its foot if nobody
        // does, and the men take its free seats.
        Entity ladder = engine(p, -1, true);
        if (!(ladder instanceof SiegeLadder sl)) return "§7No free siege ladder of yours within 40 blocks.";
        LadderJob held = LADDERS.get(ladder.m_20148_());
        if (held != null && !held.lord.equals(p.m_20148_())) return "§7Another lord's men are taking that ladder.";
        UUID holder = null;
        // If the ladder has no `m_6688_()`, the nearest crewman is assigned through
        // `SiegeLadderAssignments` to hold its foot. He is then kept off the seats below.
        if (sl.m_6688_() == null) {
            var h = crewman(p, sl, Set.of());
            if (h == null) return "§7None of your men is near the ladder to hold its foot.";
            com.siegemachinecompat.ai.SiegeLadderAssignments.assignDriver(h.m_20148_(), sl.m_19879_());
            holder = h.m_20148_();
        }
        int free = 0;
        // At most as many men are assigned as there are empty seats. Men with a non-null
        // `m_20202_()` and men who fail `handy` are passed over.
        for (LadderSeat s : sl.seats) if (!s.m_20160_()) free++;
        int n = 0;
        for (var r : men) {
            if (n >= free) break;
            if (r.m_20202_() != null || r.m_20148_().equals(holder) || !handy(p, r)) continue;
            com.siegemachinecompat.ai.SiegeLadderAssignments.assignPassenger(r.m_20148_(), sl.m_19879_());
            n++;
        }
        return n == 0
            ? "§7No free seat on the ladder, or none of those men is free."
            : "§a" + n + " men go up the ladder" + (holder == null ? "." : "§7, once a man holds its foot.");
    }

    /** Stop an engine obeying: the order is forgotten and the engine stands. */
    public static String halt(ServerPlayer p, int marked, boolean ladder) {
        // Only an engine that `engine` finds free for this player can be halted. A job held by
        // another lord then refuses the halt.
        Entity e = engine(p, marked, ladder);
        if (e == null) return "§7No free " + (ladder ? "ladder" : "ram") + " of yours near. §8(Your siege's own stop when you call the siege off.)";
        RamJob rj = RAMS.get(e.m_20148_());
        LadderJob lj = LADDERS.get(e.m_20148_());
        if ((rj != null && !rj.lord.equals(p.m_20148_())) || (lj != null && !lj.lord.equals(p.m_20148_())))
            return "§7That " + (ladder ? "ladder" : "ram") + " is another lord's work.";
        // Both maps are cleared for this UUID and the drive is stopped. The targets of whoever is
        // at the controls are dropped, even without a job.
        RamJob r = RAMS.remove(e.m_20148_());
        if (r != null) endRam(p.f_8924_, r);
        LadderJob j = LADDERS.remove(e.m_20148_());
        if (j != null) endLadder(p.f_8924_, j);
        MachineDrive.stop(e.m_20148_());
        if (e.m_6688_() != null) {
            SiegeMachineTargets.clearRamTarget(e.m_6688_().m_20148_());
            SiegeMachineTargets.clearLadderTarget(e.m_6688_().m_20148_());
        }
        // Stop its motion, but let it keep falling.
        e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);
        return "§7The " + (ladder ? "ladder" : "ram") + " stops.";
    }

    /** The gateway of the gate block nearest the look, searching out to three blocks. */
    static long[] gateNear(ServerLevel l, BlockPos at) {
        // Checks shells of growing cube radius r around the look, from 0 to 3. They hold 1, 26, 98
        // and 218 blocks, and the first gate block found is used. Ties within a shell go to the
        // lowest dx, then dy, then dz.
        for (int r = 0; r <= 3; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Cells inside the shell were already checked at a smaller r and are
                        // passed over.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        BlockPos q = at.m_7918_(dx, dy, dz);
                        if (GateWorks.isGate(l.m_8055_(q)))
                            return GateWorks.gatewayAt(l, q);
                    }
        return null;
    }

    /** The ladder spot nearest the look, within 14 blocks, on a wall facing the ladder. */
    static Survey.LadderSpot spotNear(ServerLevel l, BlockPos look, Vec3 from) {
        // Scan around the look, with the scan's centre set twelve blocks past
        // the look, away from the ladder.
        double dx = look.m_123341_() + 0.5 - from.f_82479_, dz = look.m_123343_() + 0.5 - from.f_82481_;
        // The floor of 0.001 keeps the division finite when the ladder stands on the look's
        // column. For example, with the ladder at x 0.5 and the look at x 10 on the same z, dx is
        // 10, len is 10 and cx is 22.
        double len = Math.max(0.001, Math.hypot(dx, dz));
        int cx = (int) Math.floor(look.m_123341_() + dx / len * 12), cz = (int) Math.floor(look.m_123343_() + dz / len * 12);
        // The scan covers a square from 28 blocks before the look to 29 blocks past it on both
        // axes.
        var r = Survey.scan(l, look.m_123341_() - 28, look.m_123343_() - 28, look.m_123341_() + 29, look.m_123343_() + 29, cx, cz);
        Survey.LadderSpot best = null;
        double bd = 14 * 14;
        for (var s : r.ladders) {
            double fx = from.f_82479_ - (s.top().m_123341_() + 0.5), fz = from.f_82481_ - (s.top().m_123343_() + 0.5);
            // A spot is kept only when the vector from its top to the ladder has a positive dot
            // product with (ox, oz).
            if (fx * s.ox() + fz * s.oz() <= 0) continue;
            // The squared horizontal distance from the spot's top to the look must be under 196,
            // which is 14 blocks. The nearest spot wins, and ties keep the first one found.
            double d = Math.pow(s.top().m_123341_() - look.m_123341_(), 2) + Math.pow(s.top().m_123343_() - look.m_123343_(), 2);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

}
