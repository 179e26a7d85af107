/*
 * Handles the commander's edits to a fief's defensive works and to a siege draft, and writes both
 * into the sync tag that the tables are drawn from. works() and mark() change a Works record in
 * CommandState. approach() changes the player's Approach draft held by Sieges. snapshot() reads
 * both back each sync, together with a coarsened survey frame from frame(). A map image rides
 * along only once after a player asks for it: works() or approach() puts the player into a WANT_*
 * set, and snapshot() takes the player out again as it sends the image.
 */
package com.draroza.command;

import com.draroza.claims.Fiefs;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.recruits.StrategicFire;
import com.draroza.siege.GateWorks;
import com.draroza.siege.MachineDrive;
import com.draroza.siege.Survey;
import com.draroza.siege.WallWalk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * No strategy lives in this file. It only carries the commander's
 * edits to {@link WorksService} and fetches the maps.
 *
 * - {@link #works}    — the fief table's notebook
 * - {@link #approach} — the siege table's breaching card
 * - {@link #snapshot} — what either table is drawn from, plus the
 *                       player's maps riding along on the same sync
 */
final class WorksBook {
    private WorksBook() {}

    /**
     * Map images follow their player. Flipping a map page asks for its
     * image; the next sync sends the picture and then forgets the
     * asking, so an open map does not re-send a town's walls every sync.
     */
    private static final Set<UUID> WANT_WORKS_MAP = new HashSet<>();
    /**
     * Same one-shot request as the set above, but for the siege map. snapshot() clears it when the
     * approach frame is sent.
     */
    private static final Set<UUID> WANT_WAY_MAP = new HashSet<>();
    /** Largest map side in pixels; bigger surveys are sampled coarser. */
    private static final int MAP_MAX = 128;

    // ----------------------------------------------------------------- works

    /**
     * Applies one edit to the works of the fief the player is targeting.
     * Works that do not exist yet are scouted and created first.
     */
    static String works(ServerPlayer p, CompoundTag args) {
        // A "map" request only queues the image for the next sync and returns at once. It needs no
        // target fief and no permission check.
        String op = args.m_128461_("op");
        if (op.equals("map")) {
            WANT_WORKS_MAP.add(p.m_20148_());
            return null;
        }
        RealmState st = RealmState.get(p.f_8924_);
        // A one-element array that fiefTarget can write its reason into. The caller can then show
        // why no fief was found.
        String[] why = {""};
        Fiefs.Seat seat = Garrisons.fiefTarget(p, st, why);
        if (seat == null) {
            return "§7" + why[0];
        }
        String denied = Garrisons.fiefDenied(p, st, seat, "Changing the works of " + seat.name());
        if (denied != null) {
            return "§c" + denied;
        }
        // The realm id taken here stamps the works as belonging to whoever is allowed to edit them
        // now.
        Realm mine = st.realmOf(p.m_20148_());
        CommandState cs = CommandState.get(p.f_8924_);
        ServerLevel l = p.m_284548_();
        Works w = cs.works.get(seat.key());

        /* The works follow whoever holds the fief now, under its current name. */
        if (w != null) {
            // Refreshed on every edit, so a fief that changed hands or was renamed carries its new
            // holder and name from the first touch.
            w.realmId = mine.id;
            w.name = seat.name();
        }

        /* Scouting is the verb that makes drafts exist. */
        if (w == null || op.equals("scout")) {
            // Any op on a fief with no works yet, not only "scout", creates the record. The survey
            // below then fills it before the op itself runs.
            if (w == null) {
                w = new Works();
                w.seatKey = seat.key();
                w.dim = seat.dim();
                w.realmId = mine.id;
                w.name = seat.name();
                cs.works.put(seat.key(), w);
            }
            // The last argument is true only for an explicit scout. Other first-time edits survey
            // without it.
            Survey.Result r = WorksService.survey(l, seat, op.equals("scout"));
            // When the seat has no stored height, marked by Integer.MIN_VALUE, a standing height
            // is worked out at the seat's x and z from the player's own height.
            int sy = seat.by() != Integer.MIN_VALUE ? seat.by() : Orders.standY(l, seat.bx(), seat.bz(), p.m_146904_());
            w.adopt(r, new BlockPos(seat.bx(), sy, seat.bz()), sy);

            /* Proposed gates on ground the realm does not hold are dropped. */
            Works ww = w;
            // Only proposed gates are tested. Gates the commander placed by hand stay even off
            // held ground.
            w.gates.removeIf(gate -> gate.proposed && !WorksService.ours(st, ww, gate.blocks));
            WANT_WORKS_MAP.add(p.m_20148_());
            WorksService.changed();
            cs.m_77762_();
            if (op.equals("scout")) {
                // The survey covers r.w by r.d columns. When fewer than that many are known (say
                // 9000 of 12800), the reply adds the note about loading the rest.
                return "§aThe scouts have looked over §f" + seat.name()
                    + "§a: §f" + w.walks.size() + "§a wall walks, §f" + w.gates.size()
                    + "§a gates" + (r.known < r.w * r.d ? "§7 (only the ground that is loaded -- walk round the walls and scout again for the rest)" : "")
                    + (w.active ? "." : ". §7Check them on the map, then press §fAccept§7.");
            }
        }

        String id = args.m_128461_("id");
        // Any negative dir steps back. Zero, a missing value or any positive value steps forward.
        int dir = args.m_128451_("dir") < 0 ? -1 : 1;
        String line = null;
        switch (op) {
            case "accept" -> {
                // Accept toggles. Pressing it again hands the garrison back to walking the fief's
                // bounds.
                w.active = !w.active;
                line = w.active
                    ? "§aThe garrison of §f" + seat.name() + "§a now keeps these works."
                    : "§7The garrison of §f" + seat.name() + "§7 goes back to walking the fief's bounds.";
            }
            case "walk" -> {
                // One button both starts and ends a recording. With no recording under way a fresh
                // empty list is stored; otherwise the list is taken out. From this point the
                // recording has ended whether or not a walk is made from it.
                List<BlockPos> rec = Works.RECORDING.remove(p.m_20148_());
                if (rec == null) {
                    Works.RECORDING.put(p.m_20148_(), new ArrayList<>());
                    line = "§aWalk the wall top from end to end. §7Press §fStop§7 when you are done.";
                    break;
                }
                // Fewer than three recorded stops is refused, and the removed recording is simply
                // discarded.
                if (rec.size() < 3) {
                    line = "§7Too short to be a walk. §fWalk a wall§7 again and walk its length.";
                    break;
                }
                if (w.walks.size() >= Works.MAX_WALKS) {
                    line = "§cThis fief has as many walks as it can keep. §7Remove one first.";
                    break;
                }
                Works.Walk k = new Works.Walk();
                k.id = w.freshId("w");
                k.points.addAll(rec);
                // A loop needs at least six stops, with the first and last within six blocks
                // horizontally. For example, a start at 0,0 and an end at 3,4 lie 5 apart, so the
                // walk is round.
                k.loop = rec.size() >= 6 && Math.hypot(rec.get(0).m_123341_() - rec.get(rec.size() - 1).m_123341_(), rec.get(0).m_123343_() - rec.get(rec.size() - 1).m_123343_()) <= 6;
                k.mode = k.loop ? WallWalk.Mode.LOOP : WallWalk.Mode.PATROL;
                // Named by its compass direction from the seat, using the centre of its recorded
                // points.
                k.name = Works.compass(Works.centre(k.points), new BlockPos(seat.bx(), 0, seat.bz())) + " walk";
                w.walks.add(k);
                line = "§aA new wall walk, §f" + k.name + "§a (" + rec.size() + " stops" + (k.loop ? ", round" : "") + ").";
            }
            case "mode" -> {
                Works.Walk k = w.walk(id);
                if (k != null) {
                    // Cycles the walk's mode forward or back by dir.
                    k.mode = Doctrine.next(k.mode, dir);
                }
            }
            case "remove" -> {
                // The non-short-circuit | makes both lists get searched. An id is then removed
                // from walks and from gates alike, and the line is set if either held it.
                if (w.walks.removeIf(k -> k.id.equals(id)) | w.gates.removeIf(g -> g.id.equals(id))) {
                    line = "§7Taken off the works.";
                }
                // "rally" is not a walk or gate id. Removing it puts the rally back on the keep
                // and marks it proposed again.
                if (id.equals("rally")) {
                    w.rally = w.keep;
                    w.rallyProposed = true;
                }
            }
            case "mark" -> line = mark(p, l, w, seat, args);
            // A missing gate id breaks out of the switch, but the change is still announced and
            // saved below, with a null line.
            case "gate" -> {
                Works.Gate g = w.gate(id);
                if (g == null) {
                    break;
                }
                switch (args.m_128461_("field")) {
                    case "opens" -> g.opens = Doctrine.next(g.opens, dir);
                    // Range and shut time step through fixed tables in Works, not free values.
                    case "range" -> g.range = Works.next(Works.RANGES, g.range, dir);
                    case "shut" -> g.shutMs = Works.next(Works.SHUTS, g.shutMs, dir);
                    default -> {}
                }
            }
            case "rule" -> {
                switch (args.m_128461_("field")) {
                    case "wounded" -> w.woundedAt = Works.next(Works.WOUNDED, w.woundedAt, dir);
                    case "breached" -> w.breached = Doctrine.next(w.breached, dir);
                    case "lost" -> w.wallLost = Doctrine.next(w.wallLost, dir);
                    case "counter" -> w.counterBattery = !w.counterBattery;
                    default -> {}
                }
            }
            // An unknown op returns without announcing a change. Any scouting or creation done
            // above was already announced there.
            default -> {
                return null;
            }
        }
        WorksService.changed();
        cs.m_77762_();
        return line;
    }

    /**
     * Marks a gate, the rally point or the keep, either from a pin on the
     * map or from the block the player is looking at.
     */
    private static String mark(ServerPlayer p, ServerLevel l, Works w, Fiefs.Seat seat, CompoundTag args) {
        // Anything other than "keep" marks a gate or the rally point.
        boolean keep = "keep".equals(args.m_128461_("what"));
        long[] way = null;
        BlockPos at;
        if (args.m_128441_("x")) {
            /* A pin is resolved from what the scouts saw of that column. */
            Survey.Result r = w.survey != null ? w.survey : WorksService.survey(l, seat, false);
            at = pinned(args, r);
            if (at == null) {
                return "§7The scouts have not seen the ground at that pin: go nearer and scout again.";
            }
            if (!keep) {
                // A pin only counts as a gate when an existing gate or surveyed gateway centre
                // lies within 3 blocks of it.
                way = gatewayNear(gateBlocks(w), r, at, 3);
            }
        } else {
            // Without a pin, the looked-at block is taken from up to 96 blocks away.
            BlockPos look = StrategicFire.lookBlock(p, 96);
            if (look == null) {
                return "§7Look at a gate, or at the ground where the wounded should go -- or set a pin on the map.";
            }
            // Only a gate block leads to a gateway lookup. Any other block goes on to mark the
            // rally or keep.
            if (!keep && GateWorks.isGate(l.m_8055_(look))) {
                way = GateWorks.gatewayAt(l, look);
            }
            at = look.m_7494_();
        }
        /* Marking a gate already worked takes it off; a new one must stand
           on ground the realm holds. */
        if (way != null) {
            // Any shared block with a worked gate counts as the same gate. Removing from the list
            // while looping is harmless here because the method returns at once.
            for (Works.Gate g : w.gates) {
                if (overlaps(g.blocks, way)) {
                    w.gates.remove(g);
                    return "§7" + g.name + " taken off the works.";
                }
            }
            // The ownership check comes before the cap, so a gate on foreign ground is refused
            // even when there is room.
            if (!WorksService.ours(RealmState.get(p.f_8924_), w, way)) {
                return "§cThat gate stands on ground your realm does not hold. §7A garrison works only its own gates.";
            }
            if (w.gates.size() >= Works.MAX_GATES) {
                return "§cThis fief has as many gates as it can keep.";
            }
            Works.Gate g = new Works.Gate();
            g.id = w.freshId("g");
            g.blocks = way;
            Vec3 c = GateWorks.centre(way);
            // Named after the floored x and z of the gateway's centre.
            g.name = "Gate at " + (int) Math.floor(c.f_82479_) + ", " + (int) Math.floor(c.f_82481_);
            w.gates.add(g);
            return "§aA new gate for the garrison to work: §f" + g.name + "§a.";
        }
        if (keep) {
            w.keep = at;
            // A hand-placed keep or rally is no longer proposed, which separates it from the
            // default that "remove" puts back.
            w.keepProposed = false;
            return "§aThe last stand will be made here.";
        }
        w.rally = at;
        w.rallyProposed = false;
        return "§aThe wounded will fall back to §f" + at.m_123341_() + ", " + at.m_123343_() + "§a.";
    }

    // --------------------------------------------------------------- approach

    static String approach(ServerPlayer p, CompoundTag args) {
        String op = args.m_128461_("op");
        String[] why = {""};
        // The draft is fetched, and created when the op is "scout", before the map check. A "map"
        // request therefore still goes through Sieges.draft.
        Approach draft = Sieges.draft(p, op.equals("scout"), why);
        if (op.equals("map")) {
            WANT_WAY_MAP.add(p.m_20148_());
            return null;
        }
        if (draft == null) {
            // Only a reason that mentions war power is passed on. Every other failure gets the
            // generic aiming hint.
            return "§7" + (why[0].contains("war power") ? why[0] : "Look toward an enemy town you are at war with, within reach, to scout its walls.");
        }
        if (op.equals("scout")) {
            WANT_WAY_MAP.add(p.m_20148_());
            return "§aThe scouts have looked over its walls: §f" + Sieges.waysIn(draft) + "§a.";
        }
        ServerLevel l = p.m_284548_();
        int i = args.m_128451_("i");

        /*
         * A pin points at a spot on the map. What stands on it is
         * resolved from what the scouts saw, not from the loaded world.
         */
        boolean pinned = args.m_128441_("x");
        BlockPos at = pinned ? pinned(args, draft.survey) : null;
        // With a pin, the target block is derived from the pinned column, or null when the scouts
        // never saw it. Without a pin, it is the block the player looks at within 160 blocks.
        BlockPos look = pinned ? (at == null ? null : at.m_7495_()) : StrategicFire.lookBlock(p, 160);
        if (pinned && look == null) {
            /* Ram and drop need no ground under the pin. */
            if (!(op.equals("ram") || op.equals("drop"))) {
                return "§7The scouts have not seen the ground at that pin: scout again from nearer.";
            }
        }
        switch (op) {
            case "gate" -> {
                long[] way = null;
                if (pinned) {
                    // A pinned gate is matched within 4 blocks against gates already on the road
                    // and the surveyed gateways.
                    way = gatewayNear(draft.road, draft.survey, look, 4);
                } else if (look != null && GateWorks.isGate(l.m_8055_(look))) {
                    way = GateWorks.gatewayAt(l, look);
                }
                if (way == null) {
                    return pinned
                        ? "§7The scouts found no gate at that pin."
                        : "§7Look at one of their gates (a portcullis) -- or set a pin on the map.";
                }
                // Marking a gate already on the road takes it off, so the same call toggles.
                for (int k = 0; k < draft.road.size(); k++) {
                    if (overlaps(draft.road.get(k), way)) {
                        draft.road.remove(k);
                        return "§7That gate is off the road.";
                    }
                }
                // The road holds at most six gates.
                if (draft.road.size() >= 6) {
                    return "§cThe road is as long as it can be.";
                }
                draft.road.add(way);
                // Sorted by falling distance from the plaza at px and pz. A gate 40 blocks out
                // therefore comes before one 15 blocks out, and the ram meets the outermost first.
                draft.road.sort(Comparator.comparingDouble(g -> -Math.hypot(GateWorks.centre(g).f_82479_ - draft.px, GateWorks.centre(g).f_82481_ - draft.pz)));
                // A ram is only looked for when none is chosen yet. An explicit "ram" op always
                // searches again.
                if (draft.ram == null) {
                    ramNearest(p, l, draft);
                }
                return "§aOn the road, gate " + (draft.road.indexOf(way) + 1) + " of " + draft.road.size() + "§7 (outermost first)."
                    + (draft.ram == null ? " §6No ram of yours within 64 blocks to break it." : "");
            }
            case "ram" -> {
                // Replaces any chosen ram, and leaves it null when none is found.
                ramNearest(p, l, draft);
                return draft.ram == null
                    ? "§7No ram of yours within 64 blocks."
                    : "§aYour nearest ram will drive the gate road.";
            }
            case "ladder" -> {
                if (look == null) {
                    return "§7Look at the stretch of wall you want laddered -- or set a pin on the map.";
                }
                for (int k = 0; k < draft.ladders.size(); k++) {
                    // A spot within 6 blocks, measured as x distance plus z distance, counts as
                    // the same ladder and is called off.
                    if (flat(draft.ladders.get(k).spot.top(), look) <= 6) {
                        Assault.dropLadder(draft.ladders.remove(k));
                        return "§7That ladder is called off.";
                    }
                }
                if (draft.survey == null || draft.survey.ladders.isEmpty()) {
                    return "§7The scouts found no stretch low enough to ladder (3 to 8 high).";
                }
                /* The nearest spot the scouts saw, within 12 blocks. */
                Survey.LadderSpot best = null;
                // Squared distance, so 144 means a 12-block radius. A spot must be strictly nearer
                // than that.
                double bd = 12 * 12;
                for (Survey.LadderSpot s : draft.survey.ladders) {
                    double d = Math.pow(s.top().m_123341_() - look.m_123341_(), 2) + Math.pow(s.top().m_123343_() - look.m_123343_(), 2);
                    if (d < bd) {
                        bd = d;
                        best = s;
                    }
                }
                if (best == null) {
                    return "§7No stretch of wall there low enough to ladder (3 to 8 high, firm ground before it).";
                }

                Entity lad = null;
                double ld = Double.MAX_VALUE;
                // Ladders already assigned in this draft are skipped, so each spot gets its own
                // ladder.
                Set<UUID> used = new HashSet<>();
                for (Approach.Ladder x : draft.ladders) {
                    if (x.ladder != null) {
                        used.add(x.ladder);
                    }
                }
                // Only living ladders in a box grown 64 blocks sideways and 24 up and down around
                // the player are searched. Of those, the nearest of the player's own is taken.
                for (SiegeLadder m : l.m_6443_(
                    SiegeLadder.class,
                    p.m_20191_().m_82377_(64, 24, 64),
                    Entity::m_6084_
                )) {
                    if (used.contains(m.m_20148_()) || !Sieges.ours(m, p)) {
                        continue;
                    }
                    double d = m.m_20280_(p);
                    if (d < ld) {
                        ld = d;
                        lad = m;
                    }
                }
                if (lad == null) {
                    return "§7No free siege ladder of yours within 64 blocks.";
                }
                // The cap is checked only after a spot and a free ladder were both found.
                if (draft.ladders.size() >= 4) {
                    return "§cFour ladders is as many as one assault can work.";
                }
                Approach.Ladder x = new Approach.Ladder();
                x.spot = best;
                x.ladder = lad.m_20148_();
                draft.ladders.add(x);
                return "§aA ladder goes up at §f" + best.top().m_123341_() + ", " + best.top().m_123343_() + "§a, " + best.height() + " high.";
            }
            case "guns" -> {
                if (look == null) {
                    return "§7Look at the stretch of wall your guns should batter -- or set a pin on the map.";
                }
                for (int k = 0; k < draft.battery.size(); k++) {
                    // A battery point within 4 blocks, x plus z, counts as the same stretch and is
                    // removed.
                    if (flat(draft.battery.get(k), look) <= 4) {
                        draft.battery.remove(k);
                        // Any change to the battery clears laid, so the guns are laid again for
                        // the new targets.
                        draft.laid = false;
                        return "§7The guns are taken off that stretch.";
                    }
                }
                if (draft.battery.size() >= 4) {
                    return "§cFour stretches of wall is as many as the guns can be laid on.";
                }
                draft.battery.add(look);
                draft.laid = false;
                return "§aYour guns will batter the wall at §f" + look.m_123341_() + ", " + look.m_123343_() + "§a.";
            }
            case "drop" -> {
                String kind = args.m_128461_("kind");
                // For "drop", i indexes the kind's list. Out-of-range indexes are ignored.
                if (kind.equals("gate") && i >= 0 && i < draft.road.size()) {
                    draft.road.remove(i);
                }
                if (kind.equals("ladder") && i >= 0 && i < draft.ladders.size()) {
                    Assault.dropLadder(draft.ladders.remove(i));
                }

                if (kind.equals("guns") && i >= 0 && i < draft.battery.size()) {
                    draft.battery.remove(i);
                    draft.laid = false;
                }

                if (kind.equals("ram")) {
                    if (draft.ram != null) {
                        // The machine is stopped and its driver released before both ids are
                        // cleared.
                        MachineDrive.stop(draft.ram);
                    }

                    if (draft.ramDriver != null) {
                        Assault.letGo(draft.ramDriver);
                    }

                    draft.ram = null;
                    draft.ramDriver = null;
                }
            }
            default -> {
                return null;
            }
        }
        // Every siege edit that gets this far answers with no line.
        return null;
    }

    /**
     * The column the player pointed at, read from the scouts.
     *
     * Null when the scouts have not seen that spot; the answer then is
     * to go and scout again.
     */
    private static BlockPos pinned(CompoundTag args, Survey.Result r) {
        if (r == null) {
            return null;
        }
        int x = args.m_128451_("x");
        int z = args.m_128451_("z");
        // The height is the top the survey recorded for that column. Survey.UNKNOWN there means
        // the scouts never saw it.
        int y = r.topAt(x, z);
        return y == Survey.UNKNOWN ? null : new BlockPos(x, y, z);
    }

    /**
     * The known or surveyed gateway nearest the spot, within max blocks.
     */
    private static long[] gatewayNear(List<long[]> known, Survey.Result r, BlockPos at, double max) {
        // Known gateways are searched first and the survey's after them. Because a distance equal
        // to the best also wins, a later candidate at the same distance replaces an earlier one.
        List<long[]> all = new ArrayList<>(known);
        if (r != null) {
            all.addAll(r.gateways);
        }
        long[] best = null;
        double bd = max;
        for (long[] g : all) {
            Vec3 c = GateWorks.centre(g);
            // Measured from the middle of the pinned block, x and z plus 0.5, to the gateway's
            // centre.
            double d = Math.hypot(c.f_82479_ - (at.m_123341_() + 0.5), c.f_82481_ - (at.m_123343_() + 0.5));
            if (d <= bd) {
                bd = d;
                best = g;
            }
        }
        return best;
    }

    /**
     * Collects the block arrays of the fief's gates for gatewayNear.
     */
    private static List<long[]> gateBlocks(Works w) {
        List<long[]> out = new ArrayList<>();
        for (Works.Gate g : w.gates) {
            out.add(g.blocks);
        }
        return out;
    }

    /**
     * Two gateways overlap when any long entry is shared. This compares every pair, which is fine
     * for the few blocks one gateway holds.
     */
    private static boolean overlaps(long[] a, long[] b) {
        for (long x : a) {
            for (long y : b) {
                if (x == y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Horizontal distance as the x gap plus the z gap, ignoring height.
     */
    private static int flat(BlockPos a, BlockPos b) {
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123343_() - b.m_123343_());
    }

    private static void ramNearest(ServerPlayer p, ServerLevel l, Approach draft) {
        Entity best = null;
        double bd = Double.MAX_VALUE;
        /* The nearest living ram of the player's own within reach. */
        for (Machine m : l.m_6443_(
            Machine.class,
            p.m_20191_().m_82377_(64, 24, 64),
            Entity::m_6084_
        )) {
            // Only machines used as a ram and owned by the player are considered.
            if (m.getUsage() != Useable.UsageType.RAM || !Sieges.ours(m, p)) {
                continue;
            }
            double d = m.m_20280_(p);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        // Overwritten even when nothing is found, so a failed search clears a previous choice.
        draft.ram = best == null ? null : best.m_20148_();
    }

    // --------------------------------------------------------------- snapshot

    static void snapshot(ServerPlayer p, CompoundTag d) {
        RealmState st = RealmState.get(p.f_8924_);
        ServerLevel l = p.m_284548_();
        String[] why = {""};
        // The same fief target as works() picks what the fief table shows. With no target, only
        // the reason is sent.
        Fiefs.Seat seat = Garrisons.fiefTarget(p, st, why);
        if (seat != null) {
            CommandState cs = CommandState.get(p.f_8924_);
            Works w = cs.works.get(seat.key());
            CompoundTag t = new CompoundTag();
            t.m_128359_("key", seat.key());
            t.m_128359_("name", seat.name());
            String denied = Garrisons.fiefDenied(p, st, seat, "Changing the works of " + seat.name());
            // The table learns whether this player may edit, and why not when they may not.
            t.m_128379_("edit", denied == null);
            if (denied != null) {
                t.m_128359_("editWhy", denied);
            }
            t.m_128379_("rec", Works.RECORDING.containsKey(p.m_20148_()));
            // Defaults to an empty list, so the stop count is 0 when no recording is under way.
            t.m_128405_("recN", Works.RECORDING.getOrDefault(p.m_20148_(), List.of()).size());
            // A works record without a survey keeps the fresh one here, so later syncs and pins
            // reuse it instead of surveying each time.
            Survey.Result r = w != null && w.survey != null ? w.survey : WorksService.survey(l, seat, false);
            if (w != null && w.survey == null) {
                w.survey = r;
            }
            // remove returns true only once per request, which sends the image on the first sync
            // after asking and never again.
            frame(t, r, WANT_WORKS_MAP.remove(p.m_20148_()));
            if (w != null) {
                t.m_128379_("has", true);
                t.m_128379_("active", w.active);
                ListTag ws = new ListTag();
                for (Works.Walk k : w.walks) {
                    CompoundTag c = new CompoundTag();
                    c.m_128359_("id", k.id);
                    c.m_128359_("name", k.name);
                    c.m_128359_("mode", k.mode.label);
                    c.m_128379_("loop", k.loop);
                    c.m_128379_("prop", k.proposed);
                    c.m_128385_("pts", xz(k.points));
                    ws.add(c);
                }
                t.m_128365_("walks", ws);
                ListTag gs = new ListTag();
                for (Works.Gate g : w.gates) {
                    CompoundTag c = new CompoundTag();
                    c.m_128359_("id", g.id);
                    c.m_128359_("name", g.name);
                    c.m_128359_("opens", g.opens.label);
                    c.m_128405_("range", g.range);
                    // Shut time is held in milliseconds but sent in whole seconds, so 2500 becomes
                    // 2.
                    c.m_128405_("shut", (int) (g.shutMs / 1000));
                    c.m_128379_("prop", g.proposed);
                    /*
                     * The gate's state, read from the world. A gate whose
                     * ground is not loaded cannot be read and shows as far off.
                     */
                    boolean loaded = l.m_46749_(GateWorks.foot(g.blocks));
                    // Checks run in order: not loaded is "far off", not standing is "DOWN", fully
                    // open is "open", and otherwise "shut", followed by the watch's reason when it
                    // has one.
                    c.m_128359_(
                        "state",
                        !loaded
                            ? "far off"
                            : (!GateWorks.standing(l, g.blocks)
                                ? "DOWN"
                                : (GateWorks.fullyOpen(l, g.blocks) ? "open" : (g.watch.why.isEmpty() ? "shut" : "shut: " + g.watch.why))
                            )
                    );
                    Vec3 cc = GateWorks.centre(g.blocks);
                    c.m_128385_("at", new int[] { (int) Math.floor(cc.f_82479_), (int) Math.floor(cc.f_82481_) });
                    gs.add(c);
                }
                t.m_128365_("gates", gs);
                if (w.rally != null) {
                    t.m_128385_("rally", new int[] { w.rally.m_123341_(), w.rally.m_123343_() });
                }

                if (w.keep != null) {
                    t.m_128385_("keep", new int[] { w.keep.m_123341_(), w.keep.m_123343_() });
                }

                t.m_128405_("wounded", w.woundedAt);
                t.m_128359_("breached", w.breached.label);
                t.m_128359_("lost", w.wallLost.label);
                t.m_128379_("counter", w.counterBattery);
                /* The last breach seen, sent only while it is fresh. */
                if (w.breach != null && System.currentTimeMillis() - w.breachSeenMs < 30_000) {
                    t.m_128385_("breach", new int[] { w.breach.m_123341_(), w.breach.m_123343_() });
                }

                t.m_128379_("wallLost", w.wallLostNow);
                int men = 0;
                // Men counts every member of every fief post tied to this seat's key.
                for (Post post : cs.posts.values()) {
                    if (post.fief() && seat.key().equals(post.seatKey)) {
                        men += post.members.size();
                    }
                }
                t.m_128405_("men", men);
            }
            d.m_128365_("works", t);
        } else {
            CompoundTag t = new CompoundTag();
            t.m_128359_("why", why[0]);
            d.m_128365_("works", t);
        }

        Approach draft = Sieges.draftIfAny(p);
        if (draft != null) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("key", draft.seatKey);
            t.m_128359_("name", draft.seatName);
            t.m_128359_("ways", Sieges.waysIn(draft));
            t.m_128405_("line", draft.line);
            // Running is true when a siege is registered under this player's id.
            t.m_128379_("running", CommandState.get(p.f_8924_).sieges.containsKey(p.m_20148_()));
            if (draft.survey != null) {
                // Without a survey the approach sends no frame.
                frame(t, draft.survey, WANT_WAY_MAP.remove(p.m_20148_()));
            }

            ListTag rd = new ListTag();
            for (long[] g : draft.road) {
                CompoundTag c = new CompoundTag();
                Vec3 cc = GateWorks.centre(g);
                c.m_128385_("at", new int[] { (int) Math.floor(cc.f_82479_), (int) Math.floor(cc.f_82481_) });
                /* A gate whose ground is not loaded is drawn as standing. */
                c.m_128379_("up", !l.m_46749_(GateWorks.foot(g)) || GateWorks.standing(l, g));

                rd.add(c);
            }

            t.m_128365_("road", rd);
            if (draft.ram != null) {
                Entity ram = l.m_8791_(draft.ram);
                t.m_128359_(
                    "ram",
                    ram == null ? "far off" : Math.round(ram.m_20270_(p)) + " m"
                );
                if (ram != null) {
                    t.m_128385_("ramAt", new int[] { ram.m_146903_(), ram.m_146907_() });
                }
            }

            ListTag ls = new ListTag();
            for (Approach.Ladder x : draft.ladders) {
                CompoundTag c = new CompoundTag();
                c.m_128385_(
                    "top",
                    new int[] { x.spot.top().m_123341_(), x.spot.top().m_123343_() }
                );
                c.m_128405_("h", x.spot.height());
                c.m_128405_("over", x.drill.over);
                // True when the assigned ladder entity can be found in this level.
                c.m_128379_("here", x.ladder != null && l.m_8791_(x.ladder) != null);
                ls.add(c);
            }

            t.m_128365_("ladders", ls);
            // Battery points are sent flat as x,z pairs.
            int[] bt = new int[draft.battery.size() * 2];
            for (int k = 0; k < draft.battery.size(); k++) {
                bt[2 * k] = draft.battery.get(k).m_123341_();
                bt[2 * k + 1] = draft.battery.get(k).m_123343_();
            }
            t.m_128385_("battery", bt);
            t.m_128385_("plaza", new int[] { draft.px, draft.pz });
            d.m_128365_("approach", t);
        }
    }

    // ------------------------------------------------------------------ maps

    /**
     * The survey's frame, coarsened so no side exceeds {@link #MAP_MAX};
     * with withImage also the map colours, walls drawn over the ground.
     */
    private static void frame(CompoundTag t, Survey.Result r, boolean withImage) {
        // Step is the number of blocks per pixel. A 300 by 200 survey gives ceil(300/128) = 3, so
        // the map is 100 by 67 pixels.
        int step = Math.max(1, (int) Math.ceil(Math.max(r.w, r.d) / (double) MAP_MAX));
        // Rounded up, so a partial last cell still gets a pixel.
        int mw = (r.w + step - 1) / step;
        int md = (r.d + step - 1) / step;
        // The frame is sent on every sync; only the pixels depend on withImage.
        t.m_128385_("frame", new int[] {
            r.x0, r.z0, mw, md, step
        });
        if (!withImage) {
            return;
        }
        // One colour byte per pixel, rows along z.
        byte[] img = new byte[mw * md];
        for (int z = 0; z < md; z++) {
            for (int x = 0; x < mw; x++) {
                /* Each pixel samples the column at its cell's corner. */
                int wx = x * step, wz = z * step;
                if (wx < r.w && wz < r.d) {
                    // The survey's arrays are indexed row by row along z: wz times r.w plus wx.
                    byte c = r.colour[wz * r.w + wx];
                    if (r.wall.get(wz * r.w + wx)) {
                        // Wall columns take one fixed map colour, written as colour id times four
                        // plus a shade, drawn over whatever ground colour was there.
                        c = (byte) (MapColor.f_283947_.f_283805_ * 4 + 2);
                    }

                    img[z * mw + x] = c;
                }
            }
        }

        t.m_128382_("map", img);
    }

    /**
     * Flattens points into x,z pairs and drops height, as the map draws them.
     */
    private static int[] xz(List<BlockPos> pts) {
        int[] coords = new int[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) {
            coords[2 * i] = pts.get(i).m_123341_();
            coords[2 * i + 1] = pts.get(i).m_123343_();
        }
        return coords;
    }
}
