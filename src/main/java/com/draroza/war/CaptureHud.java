package com.draroza.war;

import com.draroza.Draroza;
import com.draroza.command.Orders;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capital;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;
import com.draroza.sound.Cues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * the action-bar progress line for taking a town, the chat warning when a capture begins, and
 * the progress report listing every town a player's wars may be fought over.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CaptureHud {
    private CaptureHud() {}

    private static int tick = 0;

    /** chunks past the capture box within which the line still appears, so it is there before
     *  the player is inside the box. */
    private static final int NEAR_CHUNKS = 3;

    /** a realm is told that the capture of a seat has begun at most once this long */
    private static final long BEGUN_NAG_MS = 120_000;
    /**
     * Keyed by owner id and the seat's name as shown, holding the time that realm was last told.
     */
    private static final Map<String, Long> BEGUN_TOLD = new HashMap<>();

    @SubscribeEvent public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Counts END phases only, so 20 of them is one second at the normal tick rate.
        if (++tick % 20 != 0) return;                                // once a second
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Anything thrown is only logged at debug, so one bad realm or seat never breaks the
        // server tick.
        try { show(server, System.currentTimeMillis()); } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] capture hud: {}", t.toString());
        }
    }

    /** one place that can be taken in a war: where it is, whose it is, and which side besieges it. */
    private record Seat(War war, String key, String dim, int cx, int cz, int y,
                        String name, boolean capital, Realm owner, int besiegerSide) {}

    private static void show(MinecraftServer server, long now) {
        RealmState st = RealmState.get(server);
        if (st.wars.isEmpty()) return;

        // every besiegeable seat on every live war, once - then each player looks up his own
        Set<String> live = new HashSet<>();
        List<Seat> seats = new ArrayList<>();
        for (War w : st.wars.values()) {
            if (!w.isActive()) continue;                             // a muster has no siege yet
            live.add(w.id);
            Realm atk = st.realm(w.attackerId), def = st.realm(w.defenderId);
            if (atk == null || def == null) continue;
            // Side +1 marks the attacker as besieger; a capital already taken by that side is left
            // out.
            seatsOf(seats, w, def, +1, w.atkTookCap);                // the attacker besieges the defender
            seatsOf(seats, w, atk, -1, w.defTookCap);
        }
        // This runs before the empty check, so holds of ended wars are forgotten even when no seat
        // is left.
        WarObjectives.forgetEnded(live);                             // peace breaks a hold
        if (seats.isEmpty()) return;

        Map<String, WarObjectives.Status> byKey = new HashMap<>();
        for (WarObjectives.Status s : WarObjectives.statuses()) {
            // The key is seat key, besieger side and war id, because one seat can be contested in
            // several wars. Lookups elsewhere must build the same key.
            byKey.put(s.seatKey() + "|" + s.besiegerSide() + "|" + s.warId(), s);
        }

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue;
            String realmId = st.playerRealm.get(p.m_20148_());
            if (realmId == null) continue;                           // a realm-less man is nobody's contest
            Component line = lineFor(p, realmId, seats, byKey, now);
            if (line != null) p.m_5661_(line, true);                 // true = above the hotbar
        }
    }

    private static void seatsOf(List<Seat> out, War w, Realm owner, int besiegerSide, boolean capitalTaken) {
        Capital c = owner.capital;
        // a capital already taken in this war, or not besiegeable, is no target
        if (!capitalTaken && WarObjectives.besiegeable(owner)) {
            // The key is "dimension;chunkX;chunkZ"; captureBegun splits it on ';' and expects
            // three parts. An unnamed capital falls back to the realm's display name.
            out.add(new Seat(w, c.dimension + ";" + c.chunkX + ";" + c.chunkZ, c.dimension,
                    c.chunkX, c.chunkZ, c.blockY, c.name != null && !c.name.isEmpty() ? c.name : owner.displayName,
                    true, owner, besiegerSide));
        }
        for (Settlement s : owner.settlements) {
            // Null and unvalidated settlements are never seats.
            if (s == null || !s.validated) continue;
            out.add(new Seat(w, s.dimension + ";" + s.chunkX + ";" + s.chunkZ, s.dimension,
                    s.chunkX, s.chunkZ, s.blockY,
                    s.name != null && !s.name.isEmpty() ? s.name : "a town of " + owner.displayName,
                    false, owner, besiegerSide));
        }
    }

    /** the one line a player should read, or null if no taking concerns him. It is about the
     *  nearest seat, in his dimension, of a war his realm fights. */
    private static Component lineFor(ServerPlayer p, String realmId, List<Seat> seats,
                                     Map<String, WarObjectives.Status> byKey, long now) {
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // Shifting by 4 gives the chunk and floors negatives, so block x -1 is chunk -1, not 0.
        int pcx = p.m_20183_().m_123341_() >> 4;
        int pcz = p.m_20183_().m_123343_() >> 4;

        // the nearest seat within reach, measured in chunks
        Seat best = null; int bestD = Integer.MAX_VALUE;
        for (Seat s : seats) {
            if (!s.dim().equals(dim)) continue;
            int side = Wars.sideOf(s.war(), realmId);
            if (side == 0) continue;                                  // not at this war at all
            // Chessboard distance in chunks, matching a square box: 2 east and 3 north is 3.
            int d = Math.max(Math.abs(s.cx() - pcx), Math.abs(s.cz() - pcz));
            // With a radius of R the line shows up to R + 3 chunks out, but the "too high or low"
            // text only inside R.
            if (d > DrarozaConfig.CAPTURE_RADIUS_CHUNKS + NEAR_CHUNKS) continue;
            // Strict less-than keeps the earlier seat in list order on a tie.
            if (d < bestD) { best = s; bestD = d; }
        }
        if (best == null) return null;

        // Recomputed for the chosen seat's own war, which may differ from other wars the realm
        // fights.
        int side = Wars.sideOf(best.war(), realmId);
        WarObjectives.Status st = byKey.get(best.key() + "|" + best.besiegerSide() + "|" + best.war().id);
        boolean on = WarObjectives.onPlaza(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20183_(),
                best.dim(), best.cx(), best.cz(), best.y());
        boolean inBox = bestD <= DrarozaConfig.CAPTURE_RADIUS_CHUNKS;
        String total = clock(DrarozaConfig.CAPTURE_HOLD_MS);

        if (side == best.besiegerSide()) {
            String what = (best.capital() ? "the capital " : "") + "\u00a7f" + best.name();
            if (!on) {
                if (inBox) {
                    // inside the box but off the square: told as a matter of height
                    boolean high = best.y() != Integer.MIN_VALUE && p.m_146904_() > best.y();
                    return Component.m_237113_("\u00a76\u2694 " + what + "\u00a76: you are too "
                        + (high ? "high" : "low") + ". \u00a77The square counts within "
                        + DrarozaConfig.CAPTURE_Y_BAND + " blocks of y " + best.y() + ".");
                }
                // distance and bearing to the centre of the seat's chunk
                int bx = (best.cx() << 4) + 8, bz = (best.cz() << 4) + 8;
                // Horizontal distance only; height is ignored.
                int dist = (int) Math.round(Math.sqrt(sq(bx - p.m_20185_(), bz - p.m_20189_())));
                return Component.m_237113_("\u00a77\u2694 The town square of " + what
                    + "\u00a77 is \u00a7f" + dist + "\u00a77 blocks " + compass(
                        bx - p.m_20185_(), bz - p.m_20189_())
                    + ". \u00a78Hold it " + total + " to take the town.");
            }
            // on the square: the state of the clock decides what is said
            if (p.m_7500_()) {
                return Component.m_237113_("\u00a77\u2694 " + what
                    + "\u00a77: you are in creative, and take nothing.");
            }
            // No status yet reads as 0:00 held.
            long held = st == null ? 0 : shown(st, now);
            String head = "\u00a7c\u2694 Taking " + what + "\u00a7c: \u00a7f" + clock(held)
                + "\u00a77 / " + total + " \u00a78";
            // tell a man why his own time is not counting
            if (WarObjectives.idle(p, now)) {
                return Component.m_237113_(head + "\u00a76\u2014 keep moving: a man standing still too"
                    + " long does not count.");
            }
            String s;
            if (st == null) s = "\u2014 hold the town square.";
            else switch (st.state()) {
                case ADVANCING: s = "\u2014 hold the town square."; break;
                case SOLDIERS:  s = "\u00a76\u2014 held back: " + st.soldiers()
                    + (st.soldiers() == 1 ? " defending soldier" : " defending soldiers")
                    + " in sight. Clear them."; break;
                case DEFENDED:  s = "\u00a76\u2014 a defender is on the square: the hold slips."; break;
                case TOO_FEW:   s = "\u00a76\u2014 you need " + DrarozaConfig.CAPTURE_MIN_ATTACKERS
                    + " on the square (" + st.besiegers() + " here)."; break;
                case PAUSED:    s = "\u00a77\u2014 paused: " + st.ownerName()
                    + " has nobody online, and it is outside their siege hours."; break;
                case NONE: default: s = "\u2014 hold the town square."; break;
            }
            return Component.m_237113_(head + s);
        }

        // a defender is shown the enemy's hold on his seat, if there is one
        if (st != null && shown(st, now) > 0) {
            long held = shown(st, now);
            String what = "\u00a7f" + best.name();
            if (on) {
                return Component.m_237113_("\u00a7a\u2694 You stand on the square of " + what
                    + "\u00a7a: \u00a77the enemy's hold slips (" + clock(held) + " / " + total + ").");
            }
            return Component.m_237113_("\u00a7c\u2694 The enemy is taking " + what + "\u00a7c: \u00a7f"
                + clock(held) + "\u00a77 / " + total + " \u00a78\u2014 get onto the town square to stop it.");
        }
        return null;
    }

    /** the hold as it stands now: the last status carried forward by the time since it was taken,
     *  at most CAPTURE_TICK_MAX_MS, and kept between zero and the full hold */
    private static long shown(WarObjectives.Status s, long now) {
        // The time carried forward is kept between zero and CAPTURE_TICK_MAX_MS, so a stale status
        // or a clock that ran back cannot move the hold further than that. With a max of 1000,
        // held 30000 and ADVANCING, 1500 ms later shows 31000.
        long since = Math.max(0, Math.min(now - s.atMs(), DrarozaConfig.CAPTURE_TICK_MAX_MS));
        long h = switch (s.state()) {
            case ADVANCING           -> s.held() + since;
            // these drain the hold at CAPTURE_DRAIN_RATIO; any other state leaves it standing
            case DEFENDED, TOO_FEW, NONE -> s.held() - since * DrarozaConfig.CAPTURE_DRAIN_RATIO;
            default                  -> s.held();
        };
        // Always kept between 0 and the full hold, whatever the state added or took away.
        return Math.max(0, Math.min(h, DrarozaConfig.CAPTURE_HOLD_MS));
    }

    /** the owner of {@code seat} has an attacker on the square: his online members are told in
     *  chat, and a battle cue plays at the seat. */
    static void captureBegun(Realm owner, Realm besieger, String seat, boolean capital, String seatKey) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || owner == null) return;
        long now = System.currentTimeMillis();
        // told of this seat a short while ago: say nothing again yet
        String k = owner.id + "|" + seat;
        Long last = BEGUN_TOLD.get(k);
        // Told at t, a second start at t + 60 s is silent and one at t + 120 s is told again.
        if (last != null && now - last < BEGUN_NAG_MS) return;
        // Stamped before any member is looked for, so the quiet spell starts even when nobody is
        // online.
        BEGUN_TOLD.put(k, now);

        RealmState st = RealmState.get(server);
        Component line = Component.m_237113_("\u00a7c\u2694 "
            + (besieger == null ? "The enemy" : besieger.displayName) + " stand on the town square of "
            + (capital ? "your capital " : "") + "\u00a7f" + seat + "\u00a7c! \u00a77Get there: it"
            + " falls to them after " + clock(DrarozaConfig.CAPTURE_HOLD_MS) + " held.");
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (owner.id.equals(st.playerRealm.get(p.m_20148_()))) p.m_213846_(line);
        }
        // the battle cue at the centre of the seat's chunk, from the "dimension;chunkX;chunkZ" key
        String[] sk = seatKey.split(";");
        if (sk.length == 3) {
            try {
                ServerLevel level = Orders.level(server, sk[0]);
                int cx = Integer.parseInt(sk[1]), cz = Integer.parseInt(sk[2]);
                // The cue plays at y 64 in the chunk's centre, whatever the seat's real height.
                if (level != null) Cues.battle(level, new BlockPos((cx << 4) + 8, 64, (cz << 4) + 8),
                    200, owner, besieger);
            } catch (NumberFormatException ignored) {}
        }
    }

    /** the progress report for one player: every town their wars may be fought over, and
     *  how far along each is. */
    public static List<Component> report(MinecraftServer server, ServerPlayer p) {
        List<Component> out = new ArrayList<>();
        RealmState st = RealmState.get(server);
        String realmId = st.playerRealm.get(p.m_20148_());
        long now = System.currentTimeMillis();

        out.add(Component.m_237113_("\u00a76\u2694 Taking a town \u00a78\u2014 there is no siege to start:"
            + " in a war, stand on the enemy's town square (the 3\u00d73 chunks at its centre, within "
            + DrarozaConfig.CAPTURE_Y_BAND + " blocks of its height) for "
            + clock(DrarozaConfig.CAPTURE_HOLD_MS) + ". Defending players on it, or their soldiers"
            + " in sight, stop you. Your army's Besiege order (the command book) clears the way; only"
            + " players take it."));
        if (realmId == null) { out.add(Component.m_237113_("\u00a77You serve no realm.")); return out; }

        Map<String, WarObjectives.Status> byKey = new HashMap<>();
        for (WarObjectives.Status s : WarObjectives.statuses()) {
            byKey.put(s.seatKey() + "|" + s.besiegerSide() + "|" + s.warId(), s);
        }

        boolean any = false;
        for (War w : st.wars.values()) {
            int side = Wars.sideOf(w, realmId);
            // Only wars the player's realm fights, and only active or mustering ones, are listed.
            if (side == 0 || !(w.isActive() || w.isMuster())) continue;
            Realm atk = st.realm(w.attackerId), def = st.realm(w.defenderId);
            if (atk == null || def == null) continue;

            if (w.isMuster()) {
                out.add(Component.m_237113_("\u00a77\u2022 War with \u00a7f"
                    + (side > 0 ? def.displayName : atk.displayName)
                    + "\u00a77 is still mustering: no town can be taken yet."));
                any = true; continue;
            }
            List<Seat> seats = new ArrayList<>();
            // The enemy's seats first, with this side as besieger; the enemy's capital is guarded
            // by this side's flag.
            seatsOf(seats, w, side > 0 ? def : atk, side, side > 0 ? w.atkTookCap : w.defTookCap);
            // Then this realm's own seats, besieged from -side and guarded by the other side's
            // flag.
            seatsOf(seats, w, side > 0 ? atk : def, -side, side > 0 ? w.defTookCap : w.atkTookCap);
            for (Seat s : seats) {
                any = true;
                WarObjectives.Status stt = byKey.get(s.key() + "|" + s.besiegerSide() + "|" + w.id);
                long held = stt == null ? 0 : shown(stt, now);
                boolean ours = s.besiegerSide() == side;
                int bx = (s.cx() << 4) + 8, bz = (s.cz() << 4) + 8;
                // Distance and bearing only when the seat lies in the player's own dimension.
                String where = s.dim().equals(p.m_9236_().m_46472_().m_135782_().toString())
                    ? (int) Math.round(Math.sqrt(sq(bx - p.m_20185_(), bz - p.m_20189_())))
                        + " blocks " + compass(bx - p.m_20185_(), bz - p.m_20189_())
                    : "in another world";
                out.add(Component.m_237113_((ours ? "\u00a7c\u2022 Take " : "\u00a7a\u2022 Hold ")
                    + (s.capital() ? "the capital " : "") + "\u00a7f" + s.name()
                    + " \u00a78(" + s.owner().displayName + ", " + where
                    + ", square at " + bx + " " + bz + ")\u00a77: "
                    + (held > 0
                        ? (ours ? "your hold " : "their hold ") + clock(held) + " / "
                            + clock(DrarozaConfig.CAPTURE_HOLD_MS)
                        : ours ? "not begun" : "untouched")));
            }
        }
        // Muster lines set "any" too, so this shows only when there is neither a seat nor a
        // muster.
        if (!any) out.add(Component.m_237113_("\u00a77Your realm is at war with nobody."));
        return out;
    }

    // ---- small helpers ----------------------------------------------------------------------

    static String clock(long ms) {
        // Seconds are truncated and negatives clamp to 0: 125000 gives "2:05", 999 gives "0:00".
        long s = Math.max(0, ms / 1000);
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }
    private static String compass(double dx, double dz) {
        // bearing clockwise from north (-Z), with east (+X) at 90
        double a = Math.toDegrees(Math.atan2(dx, -dz));
        String[] n = { "north", "north-east", "east", "south-east",
                       "south", "south-west", "west", "north-west" };
        // Rounded to the nearest 45° sector; floorMod sends -45 to north-west, and both 180 and
        // -180 to south.
        return n[Math.floorMod(Math.round(a / 45.0), 8)];
    }
    /**
     * Squared distance; callers take the root.
     */
    private static double sq(double dx, double dz) { return dx * dx + dz * dz; }
}
