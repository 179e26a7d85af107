/*
 * Runs sieges that a player orders against an enemy town or capital in an active war. `resolve`
 * picks the seat (the one nearest the player's aim point, else the nearest in reach), and `begin`
 * turns the chosen groups' recruits into companies. `begin` also fixes the approach axis and the
 * muster point, plans the ways in (ram, ladders, guns) and stores the `Siege` in
 * `CommandState.sieges` under the owner's UUID. `tick` calls `step` for every siege. `step` checks
 * the owner, the war and who holds the seat, then runs losses, contest handling and the phase
 * machine (MUSTER, BOMBARD or WAIT, ASSAULT, HOLD), then `Assault.step`, and finally `place` to
 * redeploy companies. `end`, `release`, `toBanner` and `seatTaken` remove a siege and free its
 * engines; only `end` saves the approach back into `CommandState.drafts`, and each change is
 * followed by `commands.m_77762_()` so the command state is stored.
 */
package com.draroza.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.IStrategicFire;
import com.draroza.Draroza;
import com.draroza.claims.Actors;
import com.draroza.claims.Fiefs;
import com.draroza.claims.SiegeGuard;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capital;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Settlement;
import com.draroza.recruits.StrategicFire;
import com.draroza.siege.GateWorks;
import com.draroza.siege.MachineDrive;
import com.draroza.siege.Survey;
import com.draroza.sound.Cues;
import com.draroza.war.SiegeNotice;
import com.draroza.war.War;
import com.draroza.war.WarObjectives;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * Static siege logic; all live data sits in `Siege` objects held by `CommandState`, so every entry
 * point looks the siege up again by owner UUID rather than keeping references.
 */
public final class Sieges {
    private Sieges() {
    }

    /**
     * Half-width of a seat's town square in blocks: the capture radius in whole chunks plus half
     * of the centre chunk, so a radius of 2 gives 2*16+8 = 40 blocks from the centre block.
     */
    static int plazaHalf() {
        return DrarozaConfig.CAPTURE_RADIUS_CHUNKS * 16 + 8;
    }

    /**
     * Time the square must stay free of any contest signal before `contested` clears, which is
     * what lets the doctrine's contested reaction fire again later.
     */
    private static final long CONTEST_RESET_MS = 30_000L;
    /**
     * How long assault companies stay back at the muster line after a REGROUP reaction; `want`
     * treats the assault as off until `regroupUntil` passes.
     */
    private static final long REGROUP_MS = 30_000L;

    /**
     * A seat that can be besieged. `key()` has the same `dim;cx;cz` form that `stillTheirs` builds
     * and that `Fiefs.seatByKey` and `war.seatsTaken` are looked up with; `bx`/`bz` give the
     * centre block of the chunk, so chunk 3 gives block 56.
     */
    record Target(String dim, int cx, int cz, int y, boolean capital, String name, Realm foe, War war) {
        String key() {
            return dim + ";" + cx + ";" + cz;
        }

        int bx() {
            return (cx << 4) + 8;
        }

        int bz() {
            return (cz << 4) + 8;
        }
    }

    /**
     * Lists every seat of every foe across all active wars in which `mine` takes a side. Positive
     * `side` means `mine` attacks, so the foe is the defender. A foe met in two wars gives its
     * seats twice, once per war.
     */
    static List<Target> candidates(RealmState state, Realm mine) {
        List<Target> out = new ArrayList<>();
        for (War war : state.wars.values()) {
            if (!war.isActive()) {
                continue;
            }
            int side = Wars.sideOf(war, mine.id);
            if (side == 0) {
                continue;
            }
            Realm foe = state.realm(side > 0 ? war.defenderId : war.attackerId);
            if (foe == null) {
                continue;
            }

            // The capital is offered only while this side has not yet taken it and
            // `WarObjectives.besiegeable` allows it. Validated settlements are offered with no
            // such check.
            boolean took = side > 0 ? war.atkTookCap : war.defTookCap;
            Capital capital = foe.capital;
            if (!took && WarObjectives.besiegeable(foe)) {
                out.add(new Target(capital.dimension, capital.chunkX, capital.chunkZ, capital.blockY,
                        true, capital.name != null && !capital.name.isEmpty() ? capital.name : foe.displayName,
                        foe, war));
            }

            // Settlements that are null or not yet validated are never offered as targets.
            for (Settlement s : foe.settlements) {
                if (s == null || !s.validated) {
                    continue;
                }
                out.add(new Target(s.dimension, s.chunkX, s.chunkZ, s.blockY, false,
                        s.name != null && !s.name.isEmpty() ? s.name : "a town of " + foe.displayName,
                        foe, war));
            }
        }
        return out;
    }

    /**
     * Picks the seat to besiege and writes the reason for a refusal into `why[0]` (a one-slot out
     * parameter). It returns null when the player has no realm, lacks the "declare_war"
     * permission, or no candidate in the player's dimension lies within `SIEGE_REACH` blocks of
     * the player.
     */
    static Target resolve(ServerPlayer player, RealmState state, String[] why) {
        Realm mine = state.realmOf(player.m_20148_());
        if (mine == null) {
            why[0] = "You serve no realm, so you have no war to fight.";
            return null;
        }
        if (!Realms.can(mine, player.m_20148_(), "declare_war")) {
            why[0] = "Besieging needs the realm's war power (\"declare_war\"). Ask your monarch for it.";
            return null;
        }
        List<Target> all = candidates(state, mine);
        if (all.isEmpty()) {
            why[0] = mine.displayName + " is at war with nobody whose towns can be besieged.";
            return null;
        }

        // The dimension id as a string, compared with the `dim` stored in each target.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        var aim = StrategicFire.aim(player);
        double reach2 = (double) DrarozaConfig.SIEGE_REACH * DrarozaConfig.SIEGE_REACH;
        Target byAim = null;
        Target near = null;
        // Squared distances are compared throughout. The aim pick starts at 64², so an aim point
        // counts only if it lands within 64 blocks of a seat centre that is itself within reach.
        double bestAim = 64.0 * 64.0;
        double bestNear = reach2;
        for (Target t : all) {
            if (!t.dim().equals(dim)) {
                continue;
            }
            double dn = sq(t.bx() - player.m_20185_(), t.bz() - player.m_20189_());
            if (dn > reach2) {
                continue;
            }
            // `aim` can be null, in which case only nearness decides.
            if (aim != null) {
                double da = sq(t.bx() - aim.f_82479_, t.bz() - aim.f_82481_);
                if (da < bestAim) {
                    bestAim = da;
                    byAim = t;
                }
            }
            if (dn < bestNear) {
                bestNear = dn;
                near = t;
            }
        }
        // A seat the player aims at wins over a merely nearer one. With no aimed seat the nearest
        // in reach is used, and if both are null `why[0]` explains.
        Target target = byAim != null ? byAim : near;
        if (target == null) {
            why[0] = "No enemy town within " + DrarozaConfig.SIEGE_REACH + " blocks. Bring the army closer.";
        }
        return target;
    }

    /**
     * Text for the order menu. `ok[0]` reports whether a target was found; the distance is
     * horizontal and rounded, so offsets of 30 and 40 blocks show "50 blocks".
     */
    static String preview(ServerPlayer player, boolean[] ok) {
        String[] why = {""};
        Target target = resolve(player, RealmState.get(player.f_8924_), why);
        ok[0] = target != null;
        if (target == null) {
            return why[0];
        }
        int d = (int) Math.round(Math.sqrt(sq(target.bx() - player.m_20185_(),
                target.bz() - player.m_20189_())));
        return "Besiege " + target.name()
                + " (" + (target.capital() ? "the capital of " : "a town of ")
                + target.foe().displayName + ", " + d + " blocks)";
    }

    /**
     * Starts a siege with the recruits of the given groups. Steps in order: resolve the seat,
     * gather each group's men within `CMD_REACH` (dropping empty groups), end any previous siege
     * of this owner, free the men from other orders, then build and store the `Siege` and run the
     * first `step` at once. It returns a coloured chat line either way.
     */
    public static String begin(ServerPlayer player, List<UUID> groups) {
        var server = player.f_8924_;
        RealmState state = RealmState.get(server);
        CommandState commands = CommandState.get(server);

        String[] why = {""};
        Target target = resolve(player, state, why);
        if (target == null) {
            return "§c" + why[0];
        }

        Plan plan = commands.plan(player.m_20148_());
        Map<UUID, List<AbstractRecruitEntity>> byGroup = new LinkedHashMap<>();
        for (UUID g : groups) {
            List<AbstractRecruitEntity> list = Orders.own(player, g, DrarozaConfig.CMD_REACH);
            if (!list.isEmpty()) {
                byGroup.put(g, list);
            }
        }
        if (byGroup.isEmpty()) {
            return "§cNone of those companies has men within reach.";
        }

        // Ending the old siege here also files its approach as a draft under this owner through
        // `keepAsDraft`, which the draft lookup further down can pick up again if the seat is the
        // same.
        Siege old = commands.sieges.get(player.m_20148_());
        if (old != null) {
            end(server, commands, old, player, null);
        }

        // Every chosen recruit's UUID, handed to `CommandService.release` so that no other command
        // keeps giving these men orders.
        Set<UUID> taking = new HashSet<>();
        for (List<AbstractRecruitEntity> list : byGroup.values()) {
            for (AbstractRecruitEntity recruit : list) {
                taking.add(recruit.m_20148_());
            }
        }
        CommandService.release(server, commands, taking);
        Orders.stopFormationFollow(player, byGroup.keySet());

        ServerLevel level = player.m_284548_();

        Siege siege = new Siege();
        siege.owner = player.m_20148_();
        siege.ownerName = player.m_36316_().getName();
        // Empty when the player is mapped to no realm, although `resolve` has already refused
        // players without one.
        siege.realmId = state.playerRealm.getOrDefault(player.m_20148_(), "");
        siege.foeId = target.foe().id;
        siege.warId = target.war().id;
        siege.seatKey = target.key();
        siege.capital = target.capital();
        siege.seatName = target.name();
        siege.dim = target.dim();
        siege.px = target.bx();
        siege.pz = target.bz();
        siege.seatY = target.y();

        // `Integer.MIN_VALUE` marks a seat with no stored height; the standing height at the plaza
        // centre is then searched from the player's Y.
        siege.py = target.y() != Integer.MIN_VALUE
                ? target.y() : Orders.standY(level, siege.px, siege.pz, player.m_146904_());

        // Average position of every gathered recruit. `n` is at least 1 because `byGroup` only
        // holds non-empty lists.
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (List<AbstractRecruitEntity> list : byGroup.values()) {
            for (AbstractRecruitEntity recruit : list) {
                sx += recruit.m_20185_();
                sy += recruit.m_20186_();
                sz += recruit.m_20189_();
                n++;
            }
        }
        sx /= n;
        sy /= n;
        sz /= n;
        // Approach axis: the horizontal direction from the plaza centre out towards the army,
        // later normalised to length 1.
        double ax = sx - (siege.px + 0.5);
        double az = sz - (siege.pz + 0.5);
        double len = Math.sqrt(ax * ax + az * az);
        // If the army stands within 4 blocks of the centre its direction is unreliable, so the
        // player's position gives the axis instead.
        if (len < 4.0) {

            ax = player.m_20185_() - (siege.px + 0.5);
            az = player.m_20189_() - (siege.pz + 0.5);
            len = Math.sqrt(ax * ax + az * az);
        }
        // With both points on the centre the axis falls back to +Z, so the division below never
        // divides by zero.
        if (len < 1e-3) {
            ax = 0;
            az = 1;
            len = 1;
        }
        siege.ax = ax / len;
        siege.az = az / len;

        // Muster point: `plazaHalf() + muster` blocks out along the axis with no sideways offset.
        // `footing` is searched near the army's average height.
        int armyY = (int) Math.round(sy);
        double[] musterAt = axis(siege, plazaHalf() + plan.rules.muster, 0);
        siege.mx = (int) Math.floor(musterAt[0]);
        siege.mz = (int) Math.floor(musterAt[1]);
        int my = Orders.footing(level, siege.mx, siege.mz, armyY);
        // Where no footing is found the point steps outward 2 blocks at a time, up to 32 blocks
        // (16 tries). The loop stops at the first spot with footing because its condition checks
        // `my`.
        for (int back = 2; my == Orders.NO_FOOTING && back <= 32; back += 2) {
            double[] b = axis(siege, plazaHalf() + plan.rules.muster + back, 0);
            int bx = (int) Math.floor(b[0]);
            int bz = (int) Math.floor(b[1]);
            int by = Orders.footing(level, bx, bz, armyY);
            if (by != Orders.NO_FOOTING) {
                siege.mx = bx;
                siege.mz = bz;
                my = by;
            }
        }
        // If every try failed, the standing height at the first muster spot is used.
        siege.my = my != Orders.NO_FOOTING ? my : Orders.standY(level, siege.mx, siege.mz, armyY);

        int widest = 0;
        int slot = 0;
        // One company per group, in the order the groups were given, since `byGroup` is a
        // `LinkedHashMap`.
        for (var entry : byGroup.entrySet()) {
            Plan.Assignment assignment = plan.companies.get(entry.getKey());
            // Groups without a plan assignment get a role and formation inferred from their size
            // and how many of them can use strategic fire.
            if (assignment == null) {
                int shooters = 0;
                for (AbstractRecruitEntity recruit : entry.getValue()) {
                    if (recruit instanceof IStrategicFire) {
                        shooters++;
                    }
                }
                assignment = Plan.inferred(entry.getValue().size(), shooters);
            }
            Siege.Company company = new Siege.Company();
            company.group = entry.getKey();
            company.name = CommandService.name(entry.getKey());
            company.role = assignment.role();
            company.form = assignment.form();
            // Bodyguards get slot -1 and take no lane. Every other company takes the next lane
            // index 0, 1, 2… that `place` and `toBanner` centre around the axis.
            company.slot = company.role == Doctrine.Role.BODYGUARD ? -1 : slot++;
            for (AbstractRecruitEntity recruit : entry.getValue()) {
                company.members.add(recruit.m_20148_());
                // The tag "siege:<owner UUID>" is what `onDeath` parses to find this siege when a
                // member dies.
                Orders.tag(recruit, "siege:" + siege.owner);
            }
            // `start` is the head count that `losses` measures against; `release` and `present`
            // lower it when men leave alive.
            company.start = company.members.size();
            widest = Math.max(widest, (int) Math.ceil(Formations.width(company.form, company.start)));
            siege.companies.add(company);
        }
        // Lane spacing is the widest company front plus 3, kept between 10 and 28: a widest front
        // of 12 gives 15, and one of 30 gives 28.
        siege.lane = Math.max(10, Math.min(28, widest + 3));

        // The owner's draft is always taken out of `drafts`. It is reused only when it was planned
        // for this same seat; otherwise a new approach is proposed from the muster point just
        // computed.
        Approach draft = commands.drafts.remove(player.m_20148_());
        siege.approach = draft != null && draft.seatKey.equals(siege.seatKey)
                ? draft
                : propose(level, target, new BlockPos(siege.px, siege.py, siege.pz),
                new BlockPos(siege.mx, siege.my, siege.mz), siege.ax, siege.az, player);
        // The plaza coordinates are rewritten so a reused draft agrees with this siege's centre.
        if (siege.approach != null) {
            siege.approach.px = siege.px;
            siege.approach.pz = siege.pz;
        }

        // A reused draft may name engines that now belong to someone else. Those are dropped,
        // while engines not currently found in the level are kept.
        if (siege.approach != null && siege.approach == draft) {
            Approach a = siege.approach;
            Entity ram = a.ram == null ? null : level.m_8791_(a.ram);
            if (ram != null && !ours(ram, player)) {
                a.ram = null;
                a.ramDriver = null;
            }
            a.ladders.removeIf(x -> {
                Entity other = x.ladder == null ? null : level.m_8791_(x.ladder);
                return other != null && !ours(other, player);
            });
        }

        // `phaseMs` starts with the siege, so the MUSTER timeout in `advance` counts from here.
        siege.startMs = siege.phaseMs = System.currentTimeMillis();
        siege.phase = Siege.Phase.MUSTER;
        commands.sieges.put(siege.owner, siege);
        commands.m_77762_();

        // The defenders' warning is issued only if the seat and the attacking realm can both still
        // be found.
        Fiefs.Seat noticed = Fiefs.seatByKey(target.foe(), target.key());
        Realm by = state.realm(siege.realmId);
        if (noticed != null && by != null) {
            SiegeNotice.give(server, state, target.war(), target.foe(), noticed, by,
                    player.m_36316_().getName() + " ordered a siege");
        }
        // Runs one step at once so the companies get their first orders without waiting for the
        // next tick.
        step(server, commands, siege, System.currentTimeMillis());

        Doctrine.Rules rules = plan.rules;
        // The status line names the muster distance, the bombard time if any, the assault rule and
        // what the scouts found.
        String walls = siege.approach == null ? ""
                : "§7 The scouts found its walls: " + waysIn(siege.approach) + ".";
        return "§6⚔ §fYour army marches on §e" + siege.seatName + "§f. §7Forming up "
                + rules.muster + " blocks outside its town square"
                + (rules.bombard > 0 ? ", bombard " + rules.bombard + " min" : "")
                + ", assault " + rules.assault.label + "." + walls;
    }

    /**
     * Summary of the ways in for chat. A road is reported with or without its ram, and the
     * fallback text is used when there is no road, no ladder and no gun stretch.
     */
    static String waysIn(Approach a) {
        List<String> parts = new ArrayList<>();
        if (!a.road.isEmpty()) {
            parts.add("a road of " + a.road.size() + (a.road.size() == 1 ? " gate" : " gates")
                    + (a.ram != null ? " and a ram" : ", no ram"));
        }
        if (!a.ladders.isEmpty()) {
            parts.add(a.ladders.size() + (a.ladders.size() == 1 ? " ladder" : " ladders"));
        }
        if (!a.battery.isEmpty()) {
            parts.add("guns on " + a.battery.size() + (a.battery.size() == 1 ? " stretch" : " stretches") + " of wall");
        }
        return parts.isEmpty() ? "no way in yet (bring a ram, a ladder or guns)" : String.join(", ", parts);
    }

    /**
     * Plans the ways into a walled seat, or returns null if the seat is unknown or the survey
     * finds neither wall nor gateway. It builds a gate road from the gateways and measures how far
     * out the wall crosses the axis. It then claims the nearest owned ram (only if there is a
     * road), up to 4 owned ladders paired with ladder spots, and one gun target if any of the
     * lord's bowmen rides a shootable engine.
     */
    static Approach propose(ServerLevel level, Target target, BlockPos plaza, BlockPos muster,
                            double ax, double az, ServerPlayer lord) {
        Fiefs.Seat seat = Fiefs.seatByKey(target.foe(), target.key());
        if (seat == null) {
            return null;
        }
        Survey.Result result = WorksService.survey(level, seat, false);
        if (result.wall.isEmpty() && result.gateways.isEmpty()) {
            return null;
        }

        Approach approach = new Approach();
        approach.seatKey = target.key();
        approach.seatName = target.name();
        approach.px = plaza.m_123341_();
        approach.pz = plaza.m_123343_();
        approach.survey = result;
        approach.road.addAll(Approach.road(result.gateways, plaza, muster));

        // Horizontal distance from plaza to muster; the wall search walks inward from there.
        double dm = Math.hypot(muster.m_123341_() - plaza.m_123341_(), muster.m_123343_() - plaza.m_123343_());
        // The search walks in 1-block steps from the muster towards the plaza and stops 4 blocks
        // short of the centre. The first wall cell met sets `wallDist`.
        for (double d = dm; d > 4; d -= 1) {
            int x = (int) Math.floor(plaza.m_123341_() + 0.5 + ax * d);
            int z = (int) Math.floor(plaza.m_123343_() + 0.5 + az * d);
            // Cells are tested at x+1 and z+1 as well as the sampled one, so a one-block wall
            // running diagonally is less likely to slip between two steps.
            if (result.isWall(x, z) || result.isWall(x + 1, z) || result.isWall(x, z + 1)) {
                approach.wallDist = d;
                break;
            }
        }
        // With no wall on the axis, the distance to the centre of the first gate on the road is
        // used. If there is no road either, a point 16 blocks outside the square is used.
        if (approach.wallDist <= 0 && !approach.road.isEmpty()) {
            Vec3 centre = GateWorks.centre(approach.road.get(0));
            approach.wallDist = Math.hypot(centre.f_82479_ - plaza.m_123341_(),
                    centre.f_82481_ - plaza.m_123343_());
        }
        if (approach.wallDist <= 0) {
            approach.wallDist = Sieges.plazaHalf() + 16;
        }

        // Engines are looked for within 96 blocks horizontally and 32 vertically of the lord.
        AABB near = lord.m_20191_().m_82377_(96, 32, 96);
        Entity ram = null;
        double best = Double.MAX_VALUE;
        for (Machine machine : level.m_6443_(Machine.class, near, Entity::m_6084_)) {
            // Only alive machines used as rams that pass `ours`; the one closest to the lord wins.
            if (machine.getUsage() == Useable.UsageType.RAM && ours(machine, lord)) {
                double d = machine.m_20280_(lord);
                if (d < best) {
                    best = d;
                    ram = machine;
                }
            }
        }
        // A ram is only worth claiming when a gate road exists to drive it along.
        if (ram != null && !approach.road.isEmpty()) {
            approach.ram = ram.m_20148_();
        }

        List<Entity> ladders = new ArrayList<>();
        for (SiegeLadder ladder : level.m_6443_(SiegeLadder.class, near, Entity::m_6084_)) {
            // At most 4 ladders are taken, in the order the level query returns them.
            if (ours(ladder, lord) && ladders.size() < 4) {
                ladders.add(ladder);
            }
        }
        // `Approach.spots` picks as many spots as there are ladders. If it finds none, any
        // surveyed ladder spot is used, nearest to the muster first (by the spot's top), until
        // each ladder has one.
        List<Survey.LadderSpot> spots = Approach.spots(result, ax, az, approach.road, ladders.size());
        if (spots.isEmpty() && !ladders.isEmpty()) {

            List<Survey.LadderSpot> all = new ArrayList<>(result.ladders);
            all.sort(Comparator.comparingDouble(spot -> spot.top().m_123331_(muster)));
            for (Survey.LadderSpot spot : all) {
                if (spots.size() < ladders.size()) {
                    spots.add(spot);
                }
            }
        }
        // The i-th ladder goes to the i-th spot; surplus ladders or spots stay unpaired.
        for (int i = 0; i < Math.min(spots.size(), ladders.size()); i++) {
            Approach.Ladder lad = new Approach.Ladder();
            lad.spot = spots.get(i);
            lad.ladder = ladders.get(i).m_20148_();
            approach.ladders.add(lad);
        }

        // Guns count only if one of the lord's bowmen is riding a `Shootable` engine in the search
        // box.
        boolean guns = false;
        for (BowmanEntity b : level.m_6443_(BowmanEntity.class, near,
                b -> lord.m_20148_().equals(b.getOwnerUUID()) && b.m_20202_() instanceof Shootable)) {
            guns = true;
            break;
        }
        if (guns) {
            // With a ram on the road, or no road at all, the guns go for the wall beside the axis.
            // Otherwise they aim at the foot of the first gate.
            if (approach.ram != null || approach.road.isEmpty()) {
                // Probe points lie at `wallDist` along the axis and 12 then 20 blocks to each
                // side. The first probe with a wall cell within 6 blocks gives the single battery
                // target.
                for (int side : new int[]{12, -12, 20, -20}) {
                    // `(az, -ax)` is the axis turned a quarter turn, the same sideways direction
                    // `axis` uses for lateral offsets.
                    int x = (int) Math.floor(plaza.m_123341_() + 0.5 + ax * approach.wallDist + az * side);
                    int z = (int) Math.floor(plaza.m_123343_() + 0.5 + az * approach.wallDist - ax * side);
                    BlockPos w = nearestWall(result, x, z, 6);
                    if (w != null) {
                        approach.battery.add(w);
                        break;
                    }
                }
            } else {
                approach.battery.add(GateWorks.foot(approach.road.get(0)));
            }
        }
        return approach;
    }

    /**
     * Adds engines that turn up after the siege began. It needs the lord online and a survey. It
     * looks in a box around the muster point (72 horizontal, 32 vertical) combined with one around
     * the lord (48, 24).
     */
    static void reacquire(ServerLevel level, Siege siege, Approach approach, ServerPlayer lord) {
        if (lord == null || approach.survey == null) {
            return;
        }
        AABB near = new AABB(siege.mx, siege.my, siege.mz, siege.mx + 1, siege.my + 1, siege.mz + 1)
                .m_82377_(72, 32, 72).m_82367_(lord.m_20191_().m_82377_(48, 24, 48));

        // Only when there is a road and no ram yet. The first owned ram found is taken, and its
        // note and drill state are reset for the new machine.
        if (approach.ram == null && !approach.road.isEmpty()) {
            for (Machine machine : level.m_6443_(Machine.class, near, Entity::m_6084_)) {
                if (machine.getUsage() == Useable.UsageType.RAM && ours(machine, lord)) {
                    approach.ram = machine.m_20148_();
                    approach.ramNote = "";
                    approach.ramDrill.newRam();
                    tell(lord, "§aA ram joins the assault: §7it takes the gate road.");
                    break;
                }
            }
        }

        // Never more than 4 ladders in an assault.
        if (approach.ladders.size() >= 4) {
            return;
        }
        // Ladders already assigned are skipped, so the same engine is never paired twice.
        java.util.Set<UUID> used = new java.util.HashSet<>();
        for (Approach.Ladder x : approach.ladders) {
            if (x.ladder != null) {
                used.add(x.ladder);
            }
        }
        List<Entity> fresh = new ArrayList<>();
        for (SiegeLadder ladder : level.m_6443_(SiegeLadder.class, near, Entity::m_6084_)) {
            if (used.contains(ladder.m_20148_()) || !ours(ladder, lord) || fresh.size() + approach.ladders.size() >= 4) {
                continue;
            }
            fresh.add(ladder);
        }
        if (fresh.isEmpty()) {
            return;
        }
        // Up to 8 spots are asked for here so there is room to choose. If none come back, every
        // surveyed spot is a candidate.
        List<Survey.LadderSpot> spots = Approach.spots(approach.survey, siege.ax, siege.az, approach.road, 8);
        if (spots.isEmpty()) {
            spots = new ArrayList<>(approach.survey.ladders);
        }
        // Each new ladder takes the candidate spot closest to its base that is not taken. Because
        // each pick is added to `approach.ladders` at once, the next ladder avoids it too. If no
        // free spot is left, the rest get none.
        for (Entity lad : fresh) {
            Survey.LadderSpot pick = null;
            double bd = Double.MAX_VALUE;
            for (Survey.LadderSpot sp : spots) {
                boolean taken = false;
                for (Approach.Ladder x : approach.ladders) {

                    // A spot counts as taken when its top lies within a Manhattan distance of 10
                    // of an assigned spot's top; for example 6+3 = 9 is taken, 6+4 = 10 is free.
                    if (Math.abs(x.spot.top().m_123341_() - sp.top().m_123341_())
                            + Math.abs(x.spot.top().m_123343_() - sp.top().m_123343_()) < 10) {
                        taken = true;
                    }
                }
                if (taken) {
                    continue;
                }
                double d = lad.m_20238_(Vec3.m_82539_(sp.base()));
                if (d < bd) {
                    bd = d;
                    pick = sp;
                }
            }
            if (pick == null) {
                break;
            }
            Approach.Ladder x = new Approach.Ladder();
            x.spot = pick;
            x.ladder = lad.m_20148_();
            approach.ladders.add(x);
            tell(lord, "§aA ladder joins the assault: §7it goes up at "
                    + pick.top().m_123341_() + ", " + pick.top().m_123343_()
                    + " (" + pick.height() + " high).");
        }
    }

    /**
     * Whether an engine may be claimed for this lord. It refuses engines busy in `FieldWorks`. A
     * crewed engine belongs to the crew's principal. Otherwise the deployer must be the lord or a
     * player mapped to the same realm, and no deployer means no.
     */
    static boolean ours(Entity engine, ServerPlayer lord) {
        if (FieldWorks.busy(engine.m_20148_())) {
            return false;
        }
        Entity crew = engine.m_146895_();
        if (crew != null) {
            return lord.m_20148_().equals(Actors.principal(crew));
        }
        java.util.UUID by = SiegeGuard.deployer(engine);
        if (by == null) {
            return false;
        }
        if (by.equals(lord.m_20148_())) {
            return true;
        }

        var state = RealmState.get(lord.f_8924_);
        String mine = state.playerRealm.get(lord.m_20148_());
        // A lord with no realm mapping can only claim engines he deployed himself.
        return mine != null && mine.equals(state.playerRealm.get(by));
    }

    /**
     * True if any siege's approach uses this engine as its ram or one of its ladders, scanning all
     * sieges each call.
     */
    public static boolean inAssault(MinecraftServer server, java.util.UUID engine) {
        for (Siege siege : CommandState.get(server).sieges.values()) {
            Approach approach = siege.approach;
            if (approach == null) {
                continue;
            }
            if (engine.equals(approach.ram)) {
                return true;
            }
            for (Approach.Ladder x : approach.ladders) {
                if (engine.equals(x.ladder)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans the square of side 2*reach+1 around (x, z) for wall cells and keeps the one at the
     * smallest squared offset; reach 6 means 169 cells. Ties keep the first found in scan order,
     * and the Y is one below the surveyed top at that column.
     */
    private static BlockPos nearestWall(Survey.Result result, int x, int z, int reach) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (result.isWall(x + dx, z + dz)) {
                    double d = dx * dx + dz * dz;
                    if (d < bd) {
                        bd = d;
                        best = new BlockPos(x + dx, result.topAt(x + dx, z + dz) - 1, z + dz);
                    }
                }
            }
        }
        return best;
    }

    /**
     * The running siege's approach comes before a stored draft, so the plan page edits what the
     * army is actually using.
     */
    static Approach draftIfAny(ServerPlayer player) {
        CommandState commands = CommandState.get(player.f_8924_);
        Siege running = commands.sieges.get(player.m_20148_());
        if (running != null && running.approach != null) {
            return running.approach;
        }
        return commands.drafts.get(player.m_20148_());
    }

    /**
     * Variant for callers that do not need the refusal reason.
     */
    static Approach draft(ServerPlayer player, boolean fresh) {
        return draft(player, fresh, new String[]{""});
    }

    /**
     * Gives the approach for the plan page. For a running siege it returns that approach; `fresh`
     * drops the survey cache and clears `survey` so that the next `step` surveys again. Otherwise
     * it resolves a target, reuses a cached draft for the same seat unless `fresh`, or proposes a
     * new one and stores it, removing the draft when proposal fails.
     */
    static Approach draft(ServerPlayer player, boolean fresh, String[] why) {
        CommandState commands = CommandState.get(player.f_8924_);
        Siege running = commands.sieges.get(player.m_20148_());
        if (running != null && running.approach != null) {
            if (fresh) {
                WorksService.forget(running.seatKey);
                running.approach.survey = null;
            }
            return running.approach;
        }
        Target target = resolve(player, RealmState.get(player.f_8924_), why);
        if (target == null) {
            return null;
        }
        Approach approach = commands.drafts.get(player.m_20148_());
        if (approach != null && approach.seatKey.equals(target.key()) && !fresh) {
            return approach;
        }
        ServerLevel level = player.m_284548_();
        // The axis here runs from the plaza to the player rather than to an army, since no army
        // has been chosen yet.
        double ax = player.m_20185_() - (target.bx() + 0.5);
        double az = player.m_20189_() - (target.bz() + 0.5);
        // The length is clamped to avoid dividing by zero. A player standing exactly on the centre
        // gives a zero axis, and the muster point then lands on the plaza centre.
        double len = Math.max(1e-3, Math.hypot(ax, az));
        ax /= len;
        az /= len;
        int py = target.y() != Integer.MIN_VALUE ? target.y()
                : Orders.standY(level, target.bx(), target.bz(), player.m_146904_());
        double md = plazaHalf() + commands.plan(player.m_20148_()).rules.muster;
        // The muster height here is the plaza height, not a searched footing as in `begin`.
        BlockPos muster = new BlockPos((int) Math.floor(target.bx() + 0.5 + ax * md), py,
                (int) Math.floor(target.bz() + 0.5 + az * md));
        if (fresh) {
            WorksService.forget(target.key());
        }
        approach = propose(level, target, new BlockPos(target.bx(), py, target.bz()), muster, ax, az, player);
        if (approach != null) {
            commands.drafts.put(player.m_20148_(), approach);
        } else {
            commands.drafts.remove(player.m_20148_());
        }
        return approach;
    }

    /**
     * Ends the owner's siege with a message; does nothing if none is running.
     */
    public static void callOff(ServerPlayer player) {
        CommandState commands = CommandState.get(player.f_8924_);
        Siege siege = commands.sieges.get(player.m_20148_());
        if (siege == null) {
            return;
        }
        end(player.f_8924_, commands, siege, player,
                "§7You call off the siege of §f" + siege.seatName + "§7.");
    }

    /**
     * Sound-the-assault request, ignored once the assault or hold has begun. The immediate `step`
     * lets `advance` act on the flag now, but if the defenders' notice is still running `advance`
     * clears it again.
     */
    public static void signal(ServerPlayer player) {
        CommandState commands = CommandState.get(player.f_8924_);
        Siege siege = commands.sieges.get(player.m_20148_());
        if (siege == null || siege.phase == Siege.Phase.ASSAULT || siege.phase == Siege.Phase.HOLD) {
            return;
        }
        siege.signal = true;
        commands.m_77762_();
        step(player.f_8924_, commands, siege, System.currentTimeMillis());
    }

    /**
     * Takes the given men out of every siege they belong to. It untags them, stops their volleys
     * and forgets their assault jobs. The values are copied because a siege can be removed while
     * iterating. A siege left with no company that still has men and has not retreated is lifted
     * outright, without keeping a draft.
     */
    static void release(MinecraftServer server, CommandState commands, Set<UUID> men) {
        for (Siege siege : new ArrayList<>(commands.sieges.values())) {
            ServerLevel level = Orders.level(server, siege.dim);
            boolean touched = false;
            var it = siege.companies.iterator();
            while (it.hasNext()) {
                Siege.Company company = it.next();
                boolean lost = false;
                var mi = company.members.iterator();
                while (mi.hasNext()) {
                    UUID member = mi.next();
                    if (!men.contains(member)) {
                        continue;
                    }
                    AbstractRecruitEntity recruit = Orders.find(level, member);
                    if (recruit != null) {
                        Orders.untag(recruit);
                        stopVolley(recruit);
                    }
                    if (siege.approach != null) {
                        Assault.forgetMan(member);
                    }
                    mi.remove();
                    company.placed.remove(member);
                    // A man who leaves alive also leaves the loss baseline, so `losses` does not
                    // count him as dead; `start` never drops below `dead`. With start 10 and dead
                    // 3 it becomes 9, and with start 3 and dead 3 it stays 3.
                    company.start = Math.max(company.dead, company.start - 1);
                    lost = true;
                }
                // Only companies that lost men in this call are removed when empty.
                if (lost && company.members.isEmpty()) {
                    it.remove();
                }
                touched |= lost;
            }
            if (!touched) {
                continue;
            }
            commands.m_77762_();
            boolean anyLeft = false;
            for (Siege.Company company : siege.companies) {
                if (!company.retreated && !company.members.isEmpty()) {
                    anyLeft = true;
                }
            }
            if (anyLeft) {
                continue;
            }
            letGoOfEngines(siege);
            commands.sieges.remove(siege.owner);
            ServerPlayer player = server.m_6846_().m_11259_(siege.owner);
            if (player != null) {
                player.m_5661_(Component.m_237113_("§7You have taken every company off the siege of §f"
                        + siege.seatName + "§7. It is lifted."), true);
            }
        }
    }

    /**
     * Lifts a siege. The approach is filed as a draft before anything is cleared, and every member
     * still found is stood down. `owner` may be null (the offline timeout), in which case no line
     * is sent and `standDown` receives null.
     */
    static void end(MinecraftServer server, CommandState commands, Siege siege, ServerPlayer owner, String line) {
        ServerLevel level = Orders.level(server, siege.dim);

        letGoOfEngines(siege);
        keepAsDraft(commands, siege);
        for (Siege.Company company : siege.companies) {
            for (UUID member : company.members) {
                AbstractRecruitEntity recruit = Orders.find(level, member);
                if (recruit != null) {
                    Garrisons.standDown(recruit, owner);
                }
            }
        }
        commands.sieges.remove(siege.owner);
        commands.m_77762_();
        if (owner != null && line != null) {
            owner.m_213846_(Component.m_237113_(line));
        }
    }

    /**
     * Files the siege's approach as the owner's draft. The save/load round trip makes the copy a
     * separate object, and the survey object is set on the copy directly. `line` is reset to 1,
     * and the ram driver and ladder carriers are cleared while the ram and ladder engines stay
     * assigned.
     */
    static void keepAsDraft(CommandState commands, Siege siege) {
        if (siege.approach == null) {
            return;
        }
        Approach copy = Approach.load(siege.approach.save());
        copy.survey = siege.approach.survey;
        copy.line = 1;
        copy.ram = siege.approach.ram;
        copy.ramDriver = null;
        for (Approach.Ladder x : copy.ladders) {
            x.carrier = null;
        }
        commands.drafts.put(siege.owner, copy);
    }

    /**
     * Frees the engines and men from assault work: clears the siege's assault state, stops the ram
     * and each ladder, and lets each member go. Does nothing without an approach.
     */
    static void letGoOfEngines(Siege siege) {
        if (siege.approach == null) {
            return;
        }
        Assault.forget(siege);
        if (siege.approach.ram != null) {
            MachineDrive.stop(siege.approach.ram);
        }
        for (Approach.Ladder x : siege.approach.ladders) {
            if (x.ladder != null) {
                MachineDrive.stop(x.ladder);
            }
        }
        for (Siege.Company company : siege.companies) {
            for (UUID member : company.members) {
                Assault.letGo(member);
            }
        }
    }

    /**
     * Steps every siege over a copy of the map, since a step can remove its own siege. Each step
     * is guarded so that one failing siege is logged and the rest still run.
     */
    static void tick(MinecraftServer server, CommandState commands, long now) {
        for (Siege siege : new ArrayList<>(commands.sieges.values())) {
            try {
                step(server, commands, siege, now);
            } catch (Throwable error) {
                Draroza.LOGGER.warn("[Draroza] siege of {} failed a step: {}",
                        siege.seatName, error.toString());
            }
        }
    }

    /**
     * One update of a siege. While the owner is offline nothing runs: the first offline step
     * stamps `offlineSince` and a later one ends the siege after `SIEGE_OFFLINE_END_MS`. With the
     * owner online the checks run in this order: seat taken, war over, seat no longer the foe's,
     * no men left. Then come losses, contest, phase advance, assault work and placement.
     */
    static void step(MinecraftServer server, CommandState commands, Siege siege, long now) {
        ServerPlayer owner = server.m_6846_().m_11259_(siege.owner);
        if (owner == null) {
            if (siege.offlineSince == 0) {
                siege.offlineSince = now;
                commands.m_77762_();
            } else if (now - siege.offlineSince > DrarozaConfig.SIEGE_OFFLINE_END_MS) {
                end(server, commands, siege, null, null);
            }
            return;
        }
        if (siege.offlineSince != 0) {
            siege.offlineSince = 0;
            commands.m_77762_();
        }

        RealmState state = RealmState.get(server);
        War war = state.wars.get(siege.warId);
        // Because this check comes before the war-over check, a seat taken at the moment its war
        // ends is handled as a fall (`seatTaken`), not as a lifted siege.
        if (taken(state, war, siege)) {
            seatTaken(server, commands, siege, owner);
            return;
        }
        if (war == null || !war.isActive()) {
            end(server, commands, siege, owner, "§7The war is over. The siege of §f"
                    + siege.seatName + "§7 is lifted.");
            return;
        }
        if (!stillTheirs(state, siege)) {
            end(server, commands, siege, owner, "§f" + siege.seatName
                    + "§7 is no longer theirs to take. The siege is lifted.");
            return;
        }

        ServerLevel level = Orders.level(server, siege.dim);
        if (level == null) {
            return;
        }
        Doctrine.Rules rules = commands.plan(siege.owner).rules;
        int side = Wars.sideOf(war, siege.realmId);

        // `present` also prunes men who stopped obeying, so `alive()` below sees the pruned
        // companies.
        Map<Siege.Company, List<AbstractRecruitEntity>> men = present(level, commands, siege);
        if (siege.alive() == 0) {
            end(server, commands, siege, owner, "§7Nobody is left to press the siege of §f"
                    + siege.seatName + "§7.");
            return;
        }

        losses(level, commands, siege, rules, owner);
        contest(state, war, siege, rules, side, owner, now);
        advance(siege, rules, owner, men, now);

        // Companies busy on the walls (`Assault.step`'s result) are left to the assault code, and
        // every other company is placed normally.
        java.util.Set<Siege.Company> walled = java.util.Set.of();
        if (siege.approach != null) {
            Fiefs.Seat seat = Fiefs.seatByKey(state.realm(siege.foeId), siege.seatKey);
            // A survey cleared by `draft(…, fresh)` is rebuilt here on the next step.
            if (siege.approach.survey == null && seat != null) {
                siege.approach.survey = WorksService.survey(level, seat, false);
            }

            walled = Assault.step(level, state, siege, siege.approach, men, rules, owner, now);
        }
        for (Siege.Company company : siege.companies) {
            if (!walled.contains(company)) {
                place(level, siege, company, men.get(company), rules, owner, now);
            }
        }
        // Stored after `contest` has used the previous value, so the next step can tell whether
        // the hold time fell.
        siege.lastGrip = grip(war, siege, side);
        commands.m_77762_();
    }

    /**
     * Maps each company to its loaded, obeying members. Unloaded members stay in the company but
     * are not listed. A member that is no longer a live recruit of the owner, or whose follow
     * state no longer fits, is removed, untagged and taken off the `start` baseline.
     */
    private static Map<Siege.Company, List<AbstractRecruitEntity>> present(ServerLevel level,
                                                                           CommandState commands, Siege siege) {
        Map<Siege.Company, List<AbstractRecruitEntity>> out = new HashMap<>();
        for (Siege.Company company : siege.companies) {
            List<AbstractRecruitEntity> list = new ArrayList<>();
            boolean guard = company.role == Doctrine.Role.BODYGUARD;
            boolean reGuard = false;
            var it = company.members.iterator();
            while (it.hasNext()) {
                Entity entity = level.m_8791_(it.next());
                if (entity == null) {
                    continue;
                }

                // Only a living recruit still owned by the siege owner counts.
                boolean mine = entity instanceof AbstractRecruitEntity recruit
                        ? recruit.m_6084_() && siege.owner.equals(recruit.getOwnerUUID()) : false;
                int fs = mine ? ((AbstractRecruitEntity) entity).getFollowState() : -1;
                // A bodyguard in follow state 3 while the lord is within 30 blocks has left guard
                // duty, so the company's placement is reset below and `place` issues the guard
                // order again.
                if (guard && fs == 3) {

                    if (lordNear(level, siege, (AbstractRecruitEntity) entity)) {
                        reGuard = true;
                    }
                }
                // A man whose follow state no longer matches his siege order is dropped from the company.
                boolean obeying = mine && (company.at == null || fs == (guard ? 5 : 3)
                        || guard && fs == 3);
                if (!obeying) {
                    if (entity instanceof AbstractRecruitEntity stray) {
                        Orders.untag(stray);
                        stopVolley(stray);
                    }
                    it.remove();
                    company.start = Math.max(company.dead, company.start - 1);
                    commands.m_77762_();
                    continue;
                }
                list.add((AbstractRecruitEntity) entity);
            }
            // Clearing `at` and `placed` makes `place` treat every man as stale on this same step.
            if (reGuard) {
                company.at = null;
                company.placed.clear();
            }
            out.put(company, list);
        }
        return out;
    }

    /**
     * The lord must be online, alive, in this level and within 30 blocks (squared 900).
     */
    private static boolean lordNear(ServerLevel level, Siege siege, AbstractRecruitEntity man) {
        ServerPlayer lord = level.m_7654_() == null ? null
                : level.m_7654_().m_6846_().m_11259_(siege.owner);
        return lord != null && lord.m_6084_() && lord.m_9236_() == level
                && lord.m_20280_(man) < 30.0 * 30.0;
    }

    /**
     * Applies the loss rule to fighting companies. It triggers when `alive*100 <= start*lossAt`;
     * with start 20 and lossAt 40, that is at 8 men or fewer. FALL_BACK sets `fellBack` once so
     * `want` sends the company to muster. RETREAT stands every member down, empties the company
     * and marks it retreated.
     */
    private static void losses(ServerLevel level, CommandState commands, Siege siege,
                               Doctrine.Rules rules, ServerPlayer owner) {
        for (Siege.Company company : siege.companies) {
            if (company.role == Doctrine.Role.BODYGUARD || company.retreated
                    || company.start <= 0 || company.alive() * 100 > company.start * rules.lossAt) {
                continue;
            }
            if (rules.losses == Doctrine.Losses.FALL_BACK && !company.fellBack) {
                company.fellBack = true;
                commands.m_77762_();
                tell(owner, "§e" + company.name + "§7 are down to " + company.alive() + " of "
                        + company.start + " and fall back to the form-up point.");
            } else if (rules.losses == Doctrine.Losses.RETREAT && !company.retreated) {
                company.retreated = true;
                for (UUID member : company.members) {
                    AbstractRecruitEntity recruit = Orders.find(level, member);
                    if (recruit != null) {
                        Garrisons.standDown(recruit, owner);
                    }
                }
                company.members.clear();
                commands.m_77762_();
                tell(owner, "§e" + company.name + "§7 are down to " + company.alive() + " of "
                        + company.start + " and come back to you.");
            }
        }
    }

    /**
     * Only during ASSAULT or HOLD. The square counts as contested when the hold time fell since
     * the last step, when enemy soldiers have held it long enough, or when an enemy player stands
     * on it. The doctrine's reaction fires once per contested spell.
     */
    private static void contest(RealmState state, War war, Siege siege, Doctrine.Rules rules,
                                int side, ServerPlayer owner, long now) {
        if (siege.phase != Siege.Phase.ASSAULT && siege.phase != Siege.Phase.HOLD) {
            return;
        }
        long g = grip(war, siege, side);
        // A negative `lastGrip` turns the comparison off.
        boolean slipping = siege.lastGrip >= 0 && g < siege.lastGrip;
        boolean garrison = garrisonHolds(state, war, siege, side, owner.f_8924_, now);
        if (slipping || garrison || enemiesOnPlaza(state, war, siege, side, owner.f_8924_)) {
            // Any contest signal restarts the quiet timer.
            siege.quietSince = 0;
            if (siege.contested) {
                return;
            }
            siege.contested = true;
            // RESERVE commits every reserve company not yet committed or retreated, ALL_IN sends
            // everyone to the plaza through `allIn`, and REGROUP pulls the assault back for
            // `REGROUP_MS`.
            switch (rules.contested) {
                case RESERVE -> {
                    boolean any = false;
                    for (Siege.Company company : siege.companies) {
                        if (company.role == Doctrine.Role.RESERVE && !company.committed && !company.retreated) {
                            company.committed = true;
                            any = true;
                        }
                    }
                    tell(owner, any
                            ? "§6The town square is contested. §fThe reserve goes in."
                            : "§6The town square is contested.");
                }
                case ALL_IN -> {
                    siege.allIn = true;
                    tell(owner, "§6The town square is contested. §fAll in!");
                }
                case REGROUP -> {
                    siege.regroupUntil = now + REGROUP_MS;
                    tell(owner, "§6The town square is contested. §7The assault pulls back to regroup, and goes in again.");
                }
            }
            return;
        }
        // The flag clears only after one step records quiet and a later step finds more than
        // `CONTEST_RESET_MS` passed with no signal.
        if (siege.contested) {
            if (siege.quietSince == 0) {
                siege.quietSince = now;
            } else if (now - siege.quietSince > CONTEST_RESET_MS) {
                siege.contested = false;
                siege.quietSince = 0;
            }
        }
    }

    /**
     * True once enemy recruits have stood on the plaza for more than 20 seconds straight. The
     * search box covers chunks from `cx-radius` to `cx+radius`: radius 2 at chunk 10 gives X from
     * 128 to 208. Its height is the capture band around `seatY`, or the whole build height when
     * the seat has no height.
     */
    private static boolean garrisonHolds(RealmState state, War war, Siege siege, int side,
                                         MinecraftServer server, long now) {
        var level = Orders.level(server, siege.dim);
        boolean any = false;
        if (level != null) {
            int radius = DrarozaConfig.CAPTURE_RADIUS_CHUNKS;
            int cx = siege.px >> 4;
            int cz = siege.pz >> 4;
            int y0 = siege.seatY == Integer.MIN_VALUE ? level.m_141937_() : siege.seatY - DrarozaConfig.CAPTURE_Y_BAND;
            int y1 = siege.seatY == Integer.MIN_VALUE ? level.m_151558_() : siege.seatY + DrarozaConfig.CAPTURE_Y_BAND + 1;
            AABB box = new AABB(
                    cx * 16.0 - radius * 16.0, y0, cz * 16.0 - radius * 16.0,
                    (cx + radius + 1) * 16.0, y1, (cz + radius + 1) * 16.0);
            for (var e : level.m_6443_(AbstractRecruitEntity.class, box, LivingEntity::m_6084_)) {
                java.util.UUID o = e.getOwnerUUID();
                String realm = o == null ? null : state.playerRealm.get(o);
                // A recruit counts only if its owner's realm is on the opposite side of this war
                // and it is inside the plaza itself.
                if (realm != null && Wars.sideOf(war, realm) == -side && onPlaza(siege, e)) {
                    any = true;
                    break;
                }
            }
        }
        // Any step without such a recruit resets the timer, so a short visit never counts.
        if (!any) {
            siege.soldiersSince = 0;
            return false;
        }
        if (siege.soldiersSince == 0) {
            siege.soldiersSince = now;
        }
        return now - siege.soldiersSince > 20000L;
    }

    /**
     * Applies the doctrine's rule for the owner's death. HOLD leaves the army where it is. RALLY
     * moves it to the realm's banner when `toBanner` can. Anything else, or a failed rally, sends
     * every company back to muster in WAIT with `fell` set.
     */
    static void onOwnerDeath(MinecraftServer server, CommandState commands, ServerPlayer player) {
        Siege siege = commands.sieges.get(player.m_20148_());
        if (siege == null) {
            return;
        }
        Doctrine.Fall rule = commands.plan(player.m_20148_()).rules.fall;
        if (rule == Doctrine.Fall.HOLD) {
            player.m_213846_(Component.m_237113_("§7Your army holds its ground at §f"
                    + siege.seatName + "§7. Come back and lead it."));
            return;
        }
        if (rule == Doctrine.Fall.RALLY && toBanner(server, commands, siege, player)) {
            return;
        }

        // With `fell` set, WAIT no longer assaults by itself; the owner must walk onto the plaza
        // or sound the signal.
        siege.fell = true;
        siege.fellBackAll = true;
        siege.signal = false;
        to(siege, Siege.Phase.WAIT, System.currentTimeMillis(), null, null);
        commands.m_77762_();
        player.m_213846_(Component.m_237113_("§7Your army falls back to the form-up point and waits for you. "
                + "§fGo in with it, §7or sound the assault from the Siege plan page."));
    }

    /**
     * Sends the army to the realm's rally banner and ends the siege without keeping a draft. It
     * returns false when the realm has no rally for this war in this dimension, or the level is
     * missing. Men are spread sideways by their company's slot times `lane` and keep the facing
     * `place` gives them.
     */
    private static boolean toBanner(MinecraftServer server, CommandState commands, Siege siege, ServerPlayer player) {
        Realm mine = RealmState.get(server).realm(siege.realmId);
        if (mine == null || !siege.warId.equals(mine.rallyWar) || !siege.dim.equals(mine.rallyDim)) {
            return false;
        }
        ServerLevel level = Orders.level(server, siege.dim);
        if (level == null) {
            return false;
        }
        List<Siege.Company> companies = new ArrayList<>(siege.companies);
        for (Siege.Company company : companies) {
            List<AbstractRecruitEntity> men = new ArrayList<>();
            for (UUID member : company.members) {
                AbstractRecruitEntity recruit = Orders.find(level, member);
                if (recruit != null) {
                    men.add(recruit);
                }
            }
            // The centre offset counts every company, bodyguards included, while the offset itself
            // uses only the slot.
            double lat = company.slot < 0 ? 0
                    : (company.slot - (companies.size() - 1) / 2.0) * siege.lane;
            double bx = mine.rallyX + 0.5 + siege.az * lat;
            double bz = mine.rallyZ + 0.5 - siege.ax * lat;
            Orders.deploy(level, men, company.form, bx, bz, -siege.ax, -siege.az, mine.rallyY);
            for (AbstractRecruitEntity recruit : men) {
                Orders.untag(recruit);
                stopVolley(recruit);
            }
        }
        letGoOfEngines(siege);
        commands.sieges.remove(siege.owner);
        commands.m_77762_();
        player.m_213846_(Component.m_237113_("§7Your army falls back to your rally banner, and holds there."));
        return true;
    }

    /**
     * Settles the army after the seat falls. Under GARRISON the vanguard, main body and any
     * reserve that was committed (or sent all-in) stay as a garrison through `Garrisons.adopt` at
     * the plaza. Men who do not stay either hold where they stand (HOLD) or stand down (RETURN, or
     * non-staying roles under GARRISON).
     */
    private static void seatTaken(MinecraftServer server, CommandState commands, Siege siege, ServerPlayer owner) {
        Doctrine.Taken rule = commands.plan(siege.owner).rules.taken;
        ServerLevel level = Orders.level(server, siege.dim);
        Map<UUID, UUID> keep = new LinkedHashMap<>();
        List<UUID> keepGroups = new ArrayList<>();
        for (Siege.Company company : siege.companies) {
            boolean stays = rule == Doctrine.Taken.GARRISON
                    && (company.role == Doctrine.Role.VANGUARD
                    || company.role == Doctrine.Role.MAIN
                    || company.role == Doctrine.Role.RESERVE && (company.committed || siege.allIn));
            // Only groups with men left are handed to the garrison.
            if (stays) {
                if (!company.members.isEmpty()) {
                    keepGroups.add(company.group);
                }
            }
            for (UUID member : company.members) {
                if (stays) {
                    keep.put(member, company.group);
                    continue;
                }
                AbstractRecruitEntity recruit = Orders.find(level, member);
                if (recruit == null) {
                    continue;
                }
                if (rule == Doctrine.Taken.HOLD) {
                    Orders.untag(recruit);
                    stopVolley(recruit);
                    Orders.hold(recruit, recruit.m_20182_());
                } else {
                    Garrisons.standDown(recruit, owner);
                }
            }
        }
        letGoOfEngines(siege);
        commands.sieges.remove(siege.owner);
        commands.m_77762_();
        String how = switch (rule) {
            case GARRISON -> keep.isEmpty() ? "Your men come back to you." : "Your men garrison it.";
            case HOLD -> "Your men hold where they stand.";
            case RETURN -> "Your men come back to you.";
        };
        // No garrison is formed without kept men or without a loaded level; the message can still
        // say they garrison it when `keep` is non-empty.
        if (!keep.isEmpty() && level != null) {
            Garrisons.adopt(server, commands, siege.owner, siege.ownerName, siege.dim,
                    new BlockPos(siege.px, siege.py, siege.pz), keep, keepGroups);
        }
        tell(owner, "§6⚔ " + siege.seatName + " has fallen! §7" + how);
    }

    /**
     * The phase machine. While the defenders' notice still runs, the army stays put, the signal is
     * dropped and the owner is reminded at most once a minute. A signal jumps straight to ASSAULT
     * from any earlier phase. Otherwise each phase moves on by its own rule.
     */
    private static void advance(Siege siege, Doctrine.Rules rules, ServerPlayer owner,
                                Map<Siege.Company, List<AbstractRecruitEntity>> men, long now) {

        // The server is fetched globally because this method is not passed one.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        War warNow = server == null ? null
                : RealmState.get(server).wars.get(siege.warId);
        if (warNow != null && !SiegeNotice.open(warNow, siege.seatKey, now)) {
            siege.signal = false;
            long left = SiegeNotice.left(warNow, siege.seatKey, now);
            if (now - siege.noticeToldMs >= 60_000L && left > 0) {
                siege.noticeToldMs = now;
                tell(owner, "§7The defenders of §f" + siege.seatName + "§7 are warned: its walls open in §f"
                        + SiegeNotice.clock(left) + "§7. The army holds at its form-up point.");
            }
            return;
        }

        boolean archers = false;
        for (Siege.Company company : siege.companies) {
            if (company.role == Doctrine.Role.ARCHERS && !company.retreated && company.alive() > 0) {
                archers = true;
            }
        }

        if (siege.signal && siege.phase != Siege.Phase.ASSAULT && siege.phase != Siege.Phase.HOLD) {
            siege.signal = false;
            siege.fell = false;
            siege.fellBackAll = false;
            to(siege, Siege.Phase.ASSAULT, now, owner, "§cThe assault goes in!");
            return;
        }
        switch (siege.phase) {
            case MUSTER -> {
                // MUSTER ends once `mustered` holds or the muster timeout has passed since the
                // phase began.
                if (!mustered(siege, men) && now - siege.phaseMs < DrarozaConfig.SIEGE_MUSTER_TIMEOUT_MS) {
                    return;
                }
                // AT_ONCE skips the bombardment. With bombard minutes and live archers comes
                // BOMBARD. AFTER_BOMBARD with nothing to bombard with goes straight in. Every
                // other rule waits for the owner.
                if (rules.assault == Doctrine.Assault.AT_ONCE) {
                    to(siege, Siege.Phase.ASSAULT, now, owner, "§7The army has formed up. §cThe assault goes in!");
                } else if (rules.bombard > 0 && archers) {
                    to(siege, Siege.Phase.BOMBARD, now, owner, "§7The army has formed up. §fArchers, loose!");
                } else if (rules.assault == Doctrine.Assault.AFTER_BOMBARD) {
                    to(siege, Siege.Phase.ASSAULT, now, owner, "§7The army has formed up. §cThe assault goes in!");
                } else {
                    to(siege, Siege.Phase.WAIT, now, owner, waiting(rules));
                }
            }
            case BOMBARD -> {
                // `bombard` is in minutes, so 3 gives 180000 ms.
                if (now - siege.phaseMs < rules.bombard * 60_000L) {
                    return;
                }
                if (rules.assault == Doctrine.Assault.AFTER_BOMBARD || rules.assault == Doctrine.Assault.AT_ONCE) {
                    to(siege, Siege.Phase.ASSAULT, now, owner, "§7The bombardment ends. §cThe assault goes in!");
                } else {
                    to(siege, Siege.Phase.WAIT, now, owner, waiting(rules));
                }
            }
            case WAIT -> {

                // WAIT only goes in by itself under AT_ONCE or AFTER_BOMBARD, and not after the
                // owner's fall.
                if (!siege.fell && (rules.assault == Doctrine.Assault.AT_ONCE
                        || rules.assault == Doctrine.Assault.AFTER_BOMBARD)) {
                    to(siege, Siege.Phase.ASSAULT, now, owner, "§cThe assault goes in!");
                    return;
                }
                boolean in = onPlaza(siege, owner);
                // The owner's presence on the plaza starts the assault under WHEN_IN, or after a
                // fall under any rule, and clears the fall-back flags.
                if (in && (rules.assault == Doctrine.Assault.WHEN_IN || siege.fell)) {
                    siege.fell = false;
                    siege.fellBackAll = false;
                    to(siege, Siege.Phase.ASSAULT, now, owner, "§cYou lead them in: the assault goes in!");
                }
            }
            case ASSAULT -> {
                int on = 0;
                int seen = 0;
                for (Siege.Company company : siege.companies) {
                    if (company.role != Doctrine.Role.VANGUARD) {
                        continue;
                    }
                    for (AbstractRecruitEntity recruit : men.getOrDefault(company, List.of())) {
                        seen++;
                        if (onPlaza(siege, recruit)) {
                            on++;
                        }
                    }
                }
                // HOLD needs at least 60% of the present vanguard men on the plaza: 5 of 8 gives
                // 50 ≥ 48 and holds, while 4 of 8 gives 40 < 48 and does not. A siege with no
                // vanguard never reaches HOLD.
                if (seen > 0 && on * 10 >= seen * 6) {
                    to(siege, Siege.Phase.HOLD, now, owner, "§aThe vanguard holds the town square of "
                            + siege.seatName + ".");
                }
            }
            default -> {
            }
        }
    }

    private static String waiting(Doctrine.Rules rules) {
        return rules.assault == Doctrine.Assault.WHEN_IN
                ? "§7The army waits for you. §fGo in, and it goes in with you."
                : "§7The army waits for your signal: §fSound the assault §7on the Siege plan page.";
    }

    /**
     * Switches the phase and restarts its clock. Entering ASSAULT with the owner online plays the
     * battle cue at the plaza for both realms.
     */
    private static void to(Siege siege, Siege.Phase phase, long now, ServerPlayer owner, String line) {
        siege.phase = phase;
        siege.phaseMs = now;
        if (owner != null && line != null) {
            tell(owner, line);
        }
        if (phase == Siege.Phase.ASSAULT && owner != null) {
            RealmState state = RealmState.get(owner.f_8924_);
            ServerLevel level = Orders.level(owner.f_8924_, siege.dim);
            Cues.battle(level, new BlockPos(siege.px, siege.py, siege.pz), 160,
                    state.realm(siege.realmId), state.realm(siege.foeId));
        }
    }

    /**
     * True when at least 75% of the present non-guard men stand within 12 blocks of their hold
     * position; with 8 men, 6 are needed (24 ≥ 24). It is false when no such man is present.
     */
    private static boolean mustered(Siege siege, Map<Siege.Company, List<AbstractRecruitEntity>> men) {
        int there = 0;
        int seen = 0;
        for (Siege.Company company : siege.companies) {
            if (company.role == Doctrine.Role.BODYGUARD) {
                continue;
            }
            for (AbstractRecruitEntity recruit : men.getOrDefault(company, List.of())) {
                seen++;
                Vec3 hold = recruit.getHoldPos();
                if (hold != null && flat(recruit.m_20185_(), recruit.m_20189_(), hold.f_82479_, hold.f_82481_) <= 12) {
                    there++;
                }
            }
        }
        return seen > 0 && there * 4 >= seen * 3;
    }

    /**
     * Chooses a placement key, "where" optionally followed by "/shields", that `place` compares
     * with the last one issued. It returns null for a retreated company. The assault counts only
     * from `regroupUntil` on, so during a regroup the assault companies fall back to their waiting
     * keys.
     */
    private static String want(Siege siege, Siege.Company company, Doctrine.Rules rules, long now) {
        if (company.role == Doctrine.Role.BODYGUARD) {
            return "guard";
        }
        if (company.retreated) {
            return null;
        }
        boolean waitingFire = siege.phase == Siege.Phase.BOMBARD || siege.phase == Siege.Phase.WAIT;
        boolean assault = (siege.phase == Siege.Phase.ASSAULT || siege.phase == Siege.Phase.HOLD)
                && now >= siege.regroupUntil;
        if (company.fellBack || siege.fellBackAll) {
            return company.role == Doctrine.Role.ARCHERS ? "muster" : "muster/shields";
        }
        return switch (company.role) {
            // Archers close in during the assault, form a firing line only while bombarding or
            // waiting with bombard minutes set, and otherwise stay at muster.
            case ARCHERS -> assault ? "close" : waitingFire && rules.bombard > 0 ? "line" : "muster";
            case VANGUARD -> assault ? (company.form == Formations.Kind.SHIELDWALL ? "plaza/shields" : "plaza")
                    : waitingFire ? "muster/shields" : "muster";
            case MAIN -> assault ? (siege.allIn ? "plaza" : "edge/shields")
                    : waitingFire ? "muster/shields" : "muster";
            case RESERVE -> assault && (company.committed || siege.allIn) ? "plaza"
                    : waitingFire ? "muster/shields" : "muster";
            default -> "muster";
        };
    }

    /**
     * Redeploys a company only when its wanted key changed or some present man was not yet placed
     * under it (a newcomer, or a reset after `present` or `onDeath`). It then records the key for
     * everyone so the next step does nothing.
     */
    private static void place(ServerLevel level, Siege siege, Siege.Company company,
                              List<AbstractRecruitEntity> men, Doctrine.Rules rules, ServerPlayer owner, long now) {
        String key = want(siege, company, rules, now);
        if (key == null || men == null || men.isEmpty()) {
            return;
        }

        boolean stale = !key.equals(company.at);
        if (!stale) {
            for (AbstractRecruitEntity recruit : men) {
                if (!key.equals(company.placed.get(recruit.m_20148_()))) {
                    stale = true;
                    break;
                }
            }
        }
        if (!stale) {
            return;
        }

        company.at = key;
        for (AbstractRecruitEntity recruit : men) {
            company.placed.put(recruit.m_20148_(), key);
        }

        if (key.equals("guard")) {
            for (AbstractRecruitEntity recruit : men) {
                Orders.stance(recruit, 0);
                Orders.protect(recruit, siege.owner);
            }
            return;
        }

        // The part before "/" picks the spot; shields are raised by the suffix or always for a
        // shield-wall formation.
        String where = key.contains("/") ? key.substring(0, key.indexOf('/')) : key;
        boolean shields = key.endsWith("/shields") || company.form == Formations.Kind.SHIELDWALL;
        int lanes = 0;
        for (Siege.Company o : siege.companies) {
            if (o.slot >= 0) {
                lanes++;
            }
        }
        // Companies are centred on the axis by lane: with 3 lanes and a lane of 15, slots 0, 1 and
        // 2 stand at -15, 0 and +15.
        double lat = company.slot < 0 ? 0
                : (company.slot - (lanes - 1) / 2.0) * siege.lane;
        double dist;
        int hint;
        switch (where) {
            case "line" -> {
                dist = DrarozaConfig.SIEGE_ARCHER_LINE;
                // The firing line stands `SIEGE_ARCHER_LINE` blocks out, with its height blended
                // between plaza and muster by `between`.
                hint = between(siege, dist, rules);
            }
            case "close" -> {
                dist = 32.0;
                hint = between(siege, dist, rules);
            }
            case "edge" -> {
                dist = plazaHalf() - 4;
                // Inside the square, lanes are halved to keep the companies together.
                lat *= 0.5;
                hint = siege.py;
            }
            case "plaza" -> {
                dist = 4;
                lat *= 0.5;
                hint = siege.py;
            }
            default -> {

                // At muster, the line is at least the planned muster distance or the real one,
                // whichever is farther. `marchOrder` then adds the depth of ranks in front and
                // replaces the sideways offset.
                dist = Math.max(plazaHalf() + rules.muster, flat(
                        siege.mx + 0.5, siege.mz + 0.5, siege.px + 0.5, siege.pz + 0.5));
                double[] rank = marchOrder(siege, company);
                dist += rank[0];
                lat = rank[1];

                hint = siege.my;
            }
        }
        double[] at = axis(siege, dist, lat);
        // Facing `-ax, -az` turns the men towards the plaza.
        Orders.deploy(level, men, company.form, at[0], at[1], -siege.ax, -siege.az, hint);
        for (AbstractRecruitEntity recruit : men) {
            Orders.stance(recruit, 0);
            Orders.shields(recruit, shields);
            if (company.role != Doctrine.Role.ARCHERS) {
                continue;
            }
            // Only archers on the firing line loose volleys, each at its own scattered point;
            // every other archer placement clears the volley target.
            if (where.equals("line")) {
                Orders.volley(recruit, scatter(siege, recruit));
            } else {
                Orders.volley(recruit, null);
            }
        }
    }

    /**
     * Returns {extra depth behind the muster line, sideways offset} for a company at muster. Depth
     * is the sum of depth+4 over every rank ahead; rank 0 always adds at least 4. Example:
     * vanguard depth 3, main 4, archers 2 gives main 7 and archers 15. Reserve (rank 3) would get
     * 21 but is capped at the vanguard's 7 and shifted to the side instead.
     */
    static double[] marchOrder(Siege siege, Siege.Company company) {
        int myRank = rankOf(company.role);

        double back = 0;
        double frontWidth = 0;
        for (int rank = 0; rank < myRank; rank++) {
            double deepest = 0;
            for (Siege.Company o : siege.companies) {
                if (rankOf(o.role) == rank && o.slot >= 0) {
                    deepest = Math.max(deepest, Formations.depth(o.form, Math.max(1, o.alive())));
                }
            }
            if (deepest > 0 || rank == 0) {
                back += deepest + 4.0;
            }
        }

        List<Siege.Company> mates = new ArrayList<>();
        for (Siege.Company o : siege.companies) {
            if (o.slot >= 0 && rankOf(o.role) == myRank) {
                mates.add(o);
            }
        }
        for (Siege.Company o : siege.companies) {
            if (o.slot >= 0 && rankOf(o.role) <= 2) {
                frontWidth = Math.max(frontWidth, Formations.width(o.form, Math.max(1, o.alive())));
            }
        }
        // A company not among its rank mates takes position 0.
        int at = Math.max(0, mates.indexOf(company));
        double right = (at - (mates.size() - 1) / 2.0) * siege.lane;

        // The reserve stands beside the front, half the widest front width plus one lane beyond
        // centre.
        if (myRank == 3) {
            right += frontWidth / 2.0 + siege.lane;
        }
        return new double[]{myRank == 3 ? Math.min(back, frontBack(siege)) : back, right};
    }

    /**
     * Marching rank by role; engineers march with the main body, and roles not listed also fall to
     * rank 1.
     */
    private static int rankOf(Doctrine.Role role) {
        return switch (role) {
            case VANGUARD -> 0;
            case MAIN, ENGINEERS -> 1;
            case ARCHERS -> 2;
            case RESERVE -> 3;
            default -> 1;
        };
    }

    /**
     * Depth of the deepest slotted vanguard plus 4, the furthest back a reserve company may stand.
     */
    private static double frontBack(Siege siege) {
        double deepest = 0;
        for (Siege.Company o : siege.companies) {
            if (rankOf(o.role) == 0 && o.slot >= 0) {
                deepest = Math.max(deepest, Formations.depth(o.form, Math.max(1, o.alive())));
            }
        }
        return deepest + 4.0;
    }

    /**
     * Turns a distance out along the axis and a sideways offset into block coordinates. With plaza
     * (100, 200), axis (0.6, 0.8), distance 50 and offset 10 it gives (138.5, 234.5).
     */
    private static double[] axis(Siege siege, double dist, double lat) {
        return new double[]{
                siege.px + 0.5 + siege.ax * dist + siege.az * lat,
                siege.pz + 0.5 + siege.az * dist - siege.ax * lat};
    }

    /**
     * Height hint that blends from the plaza Y at the square's edge to the muster Y at the muster
     * distance. With plazaHalf 40 and muster 20, a distance of 50 gives halfway and 32 clamps to
     * the plaza Y.
     */
    private static int between(Siege siege, double dist, Doctrine.Rules rules) {
        double fraction = Math.max(0, Math.min(1, (dist - plazaHalf()) / Math.max(1, rules.muster)));
        return (int) Math.round(siege.py + (siege.my - siege.py) * fraction);
    }

    /**
     * A fixed target near the plaza centre for each archer, derived from its UUID: the low 16 bits
     * give the angle and the next 8 bits a radius of 0–10 blocks. The same archer keeps the same
     * point across redeployments.
     */
    private static BlockPos scatter(Siege siege, AbstractRecruitEntity recruit) {
        long h = recruit.m_20148_().getLeastSignificantBits();
        double angle = ((h & 0xFFFF) / 65536.0) * 2.0 * Math.PI;
        double rad = (((h >>> 16) & 0xFF) / 255.0) * 10.0;
        return BlockPos.m_274561_(
                siege.px + 0.5 + rad * Math.cos(angle),
                siege.py,
                siege.pz + 0.5 + rad * Math.sin(angle));
    }

    static void stopVolley(AbstractRecruitEntity recruit) {
        if (recruit instanceof IStrategicFire fire) {
            fire.setShouldStrategicFire(false);
        }
    }

    /**
     * Hold time on the seat for this siege. For a capital it is the side-specific hold, with 0 for
     * a realm not in the war; for a town it is the seat's hold time whoever holds it. A missing
     * war gives 0.
     */
    static long grip(War war, Siege siege, int side) {
        if (war == null) {
            return 0;
        }
        if (siege.capital) {
            return side > 0 ? war.atkCapHoldMs : side < 0 ? war.defCapHoldMs : 0L;
        }
        return war.seatHoldMs.getOrDefault(siege.seatKey, 0L);
    }

    /**
     * A capital counts as taken when this side's took-capital flag is set. A town needs an entry
     * in `seatsTaken` and must no longer be listed among the foe's settlements.
     */
    private static boolean taken(RealmState state, War war, Siege siege) {
        if (war == null) {
            return false;
        }
        if (siege.capital) {
            int side = Wars.sideOf(war, siege.realmId);
            return side > 0 ? war.atkTookCap : side < 0 && war.defTookCap;
        }
        return war.seatsTaken.containsKey(siege.seatKey) && !stillTheirs(state, siege);
    }

    /**
     * Whether the foe still owns the seat, matched by rebuilding the same `dim;cx;cz` key; a
     * vanished foe owns nothing.
     */
    private static boolean stillTheirs(RealmState state, Siege siege) {
        Realm foe = state.realm(siege.foeId);
        if (foe == null) {
            return false;
        }
        if (siege.capital) {
            return foe.capital != null && siege.seatKey.equals(
                    foe.capital.dimension + ";" + foe.capital.chunkX + ";" + foe.capital.chunkZ);
        }
        for (Settlement x : foe.settlements) {
            if (x != null && siege.seatKey.equals(x.dimension + ";" + x.chunkX + ";" + x.chunkZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any online player of the opposing side, alive and neither spectating nor in creative
     * mode, stands on the plaza.
     */
    private static boolean enemiesOnPlaza(RealmState state, War war, Siege siege, int side, MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) {
                continue;
            }
            String realm = state.playerRealm.get(player.m_20148_());
            if (realm != null && Wars.sideOf(war, realm) == -side && onPlaza(siege, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defers to `WarObjectives.onPlaza` with the entity's dimension and block position, the plaza
     * chunk and the seat height.
     */
    static boolean onPlaza(Siege siege, Entity entity) {
        return WarObjectives.onPlaza(entity.m_9236_().m_46472_().m_135782_().toString(),
                entity.m_20183_(), siege.dim, siege.px >> 4, siege.pz >> 4, siege.seatY);
    }

    /**
     * Books a tagged recruit's death against its siege. The owner UUID is read after the "siege:"
     * prefix, and a malformed tag is ignored. The first company holding the man drops him and
     * counts one more dead, so `start` stays as the loss baseline.
     */
    static void onDeath(CommandState commands, AbstractRecruitEntity recruit) {
        String tag = Orders.tagOf(recruit);
        if (!tag.startsWith("siege:")) {
            return;
        }
        Siege siege;
        try {
            siege = commands.sieges.get(UUID.fromString(tag.substring(6)));
        } catch (IllegalArgumentException e) {
            return;
        }
        if (siege == null) {
            return;
        }
        for (Siege.Company company : siege.companies) {
            if (company.members.remove(recruit.m_20148_())) {
                company.dead++;
                company.placed.remove(recruit.m_20148_());
                commands.m_77762_();
                return;
            }
        }
    }

    /**
     * Sends a chat line, ignoring a null player (the owner may be offline).
     */
    private static void tell(ServerPlayer player, String line) {
        if (player != null) {
            player.m_213846_(Component.m_237113_(line));
        }
    }

    /**
     * Squared horizontal distance, for comparisons that need no square root.
     */
    private static double sq(double dx, double dz) {
        return dx * dx + dz * dz;
    }

    /**
     * Horizontal (X/Z) distance between two points, ignoring height.
     */
    private static double flat(double x, double z, double cx, double cz) {
        double dx = x - cx;
        double dz = z - cz;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
