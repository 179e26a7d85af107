package com.draroza.war;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capital;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Epithets;
import com.draroza.realm.Realm;
import com.draroza.realm.RealmTier;
import com.draroza.realm.Settlement;
import com.draroza.recruits.RecruitLoyalty;
import com.draroza.sound.Cues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * War objectives — <b>one rule, applied to capitals and towns alike: hold the centre unopposed.</b>
 *
 * <p>Every seat in a war (the capital, every town) is worked by the same siege: enough moving
 * besiegers on its square with <b>no defenders on it</b> fill the meter; defenders on the square
 * drain it. Defender recruits in sight of the besiegers stop it from advancing.
 *
 * <p>While the owner's garrison is not awake (no member online, no arrears decay, no vigil) a camped
 * centre keeps its progress but does not advance.
 *
 * <p>Besides the seats, moving players on enemy ground near an enemy seat earn occupation score.
 */
public final class WarObjectives {

    private WarObjectives() {}

    private record Anchor(int x, int z, long stampMs) {}

    /** Last position each player moved from, and when. Keyed by player — lives here, not on RealmState. */
    private static final Map<UUID, Anchor> ANCHORS = new HashMap<>();

    /**
     * Whether a player has moved at least the configured distance recently. The anchor is updated
     * only when they have truly gone somewhere.
     */
    private static boolean isMoving(ServerPlayer p, long nowMs) {
        // Positions are compared in block coordinates, ignoring height.
        int x = p.m_20183_().m_123341_();
        int z = p.m_20183_().m_123343_();
        Anchor a = ANCHORS.get(p.m_20148_());
        // The first sighting plants an anchor and counts as moving.
        if (a == null) { ANCHORS.put(p.m_20148_(), new Anchor(x, z, nowMs)); return true; }
        // Manhattan distance in blocks. For example, 3 east and 4 north makes 7.
        int moved = Math.abs(x - a.x()) + Math.abs(z - a.z());
        // Only a move past the threshold resets the anchor and its time, so shuffling on the spot
        // never refreshes the idle window.
        if (moved >= DrarozaConfig.WAR_OCCUPY_MIN_MOVE_BLOCKS) {
            ANCHORS.put(p.m_20148_(), new Anchor(x, z, nowMs));
            return true;
        }
        // standing still — still counts as moving until the idle window runs out
        return nowMs - a.stampMs() < DrarozaConfig.WAR_OCCUPY_IDLE_MS;
    }

    /** Drop the anchor of a departing player. */
    public static void forget(UUID player) { ANCHORS.remove(player); }

    // ── Pressing the seats ───────────────────────────────────────────────────────────────────────

    /** An online citizen in the war, with their side and whether they are moving. */
    private record Present(ServerPlayer player, int side, boolean moving) {}

    /**
     * Gather the war's online participants (not spectators, not creative, alive) and let them score
     * occupation and <b>press the seats</b>: first the capitals, then the towns.
     */
    public static void sample(MinecraftServer server, RealmState st, War w, long nowMs) {
        // Inactive wars are skipped entirely, so no meter fills or drains for them.
        if (server == null || st == null || w == null || !w.isActive()) return;
        List<Present> present = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            String realmId = st.playerRealm.get(p.m_20148_());
            if (realmId == null) continue;
            int side = Wars.sideOf(w, realmId);
            if (side == 0) continue;
            present.add(new Present(p, side, isMoving(p, nowMs)));
        }
        // With no participant online, nothing moves this tick, not even the drain of a meter
        // nobody stands on.
        if (present.isEmpty()) return;
        // The order is fixed: occupation first, then both capitals, then the towns.
        occupation(st, w, present);
        seats(st, w, present, nowMs);
        towns(st, w, present, nowMs);
    }

    /**
     * Occupation: each moving player on enemy ground near an enemy seat scores a tick for their realm,
     * up to a configured number of scorers per side.
     */
    private static void occupation(RealmState st, War w, List<Present> present) {
        // The caps count scorers in server player-list order, so which players score depends on
        // that order.
        int paidAtk = 0, paidDef = 0;
        for (Present pr : present) {
            if (!pr.moving()) continue;
            // Side > 0 is the attacker and anything else is the defender; side 0 was already
            // filtered out in sample.
            if (pr.side() > 0 ? paidAtk >= DrarozaConfig.WAR_OCCUPY_MAX_SCORED
                              : paidDef >= DrarozaConfig.WAR_OCCUPY_MAX_SCORED) continue;
            ServerPlayer p = pr.player();
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives,
            // so block -1 falls in chunk -1.
            int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
            Realm ground = RealmClaims.owner(st, dim, cx, cz);
            if (ground == null) continue;
            int groundSide = Wars.sideOf(w, ground.id);
            if (groundSide == 0 || groundSide == pr.side()) continue;   // neutral ground, or our own
            if (!nearAnySeat(ground, dim, cx, cz)) continue;           // far from their seats doesn't count
            String scorer = st.playerRealm.get(p.m_20148_());
            Wars.addScore(st, w, scorer, DrarozaConfig.WAR_OCCUPY_TICK_SCORE);
            if (pr.side() > 0) paidAtk++; else paidDef++;
        }
    }

    // ── Towns ──────────────────────────────────────────────────────────────────────────────────

    /** Press the attacker's siege on the defender's towns, then the defender's on the attacker's. */
    private static void towns(RealmState st, War w, List<Present> present, long nowMs) {
        Realm attacker = st.realm(w.attackerId);
        Realm defender = st.realm(w.defenderId);
        if (attacker == null || defender == null) return;
        // The tick length is clamped to 0..CAPTURE_TICK_MAX_MS. A first sample (lastSampleMs == 0)
        // counts as 0, and a long gap cannot fill a meter in one jump. For example, last 1000 and
        // now 1250 gives 250, unless the cap is lower.
        long delta = Math.min(DrarozaConfig.CAPTURE_TICK_MAX_MS,
                Math.max(0, nowMs - (w.lastSampleMs == 0 ? nowMs : w.lastSampleMs)));
        // Press THEIR towns (the attacker takes them) first, then ours.
        pressTowns(st, w, present, nowMs, delta, defender, attacker, +1);
        // A town taken in the first pass already belongs to the attacker and is pressed again here
        // as one of the attacker's towns, starting from an empty meter.
        pressTowns(st, w, present, nowMs, delta, attacker, defender, -1);
    }

    /** Press one realm's towns against the other's besiegers. */
    private static void pressTowns(RealmState st, War w, List<Present> present, long nowMs, long delta,
                                   Realm owner, Realm besieger, int besiegerSide) {
        if (owner.settlements.isEmpty()) return;
        boolean awake = garrisonAwake(st, owner, present, nowMs);
        // Iterate over a copy, because takeTown removes the seat from owner.settlements during the
        // loop.
        for (Settlement seat : new ArrayList<Settlement>(owner.settlements)) {
            if (seat == null || !seat.validated) continue;
            // This "dim;cx;cz" key has the same form the capitals and the siege notice use, so one
            // seat has one key everywhere.
            String key = seat.dimension + ";" + seat.chunkX + ";" + seat.chunkZ;
            long held = w.seatHoldMs.getOrDefault(key, 0L);
            long next = pressSeat(st, w, present, seat.dimension, seat.chunkX, seat.chunkZ, seat.blockY,
                    besiegerSide, held, delta, awake, nowMs);
            // note must follow pressSeat directly, because it reads the lastState, lastBesiegers
            // and lastSoldiers that pressSeat just set.
            note(w, key, besiegerSide, seat.name, owner, besieger, false, held, next, nowMs);
            // Only seats with progress stay in the map; a drained meter leaves no entry.
            if (next <= 0L) w.seatHoldMs.remove(key); else w.seatHoldMs.put(key, next);
            if (next < DrarozaConfig.CAPTURE_HOLD_MS) continue;
            takeTown(st, w, owner, besieger, seat, key);
            STATUS.remove(key + "|" + besiegerSide + "|" + w.id);
        }
    }

    /** A town changes hands. */
    private static void takeTown(RealmState st, War w, Realm owner, Realm captor, Settlement seat, String key) {
        w.seatHoldMs.remove(key);
        // The first owner is recorded once; later falls of the same town leave that entry as it
        // is.
        boolean firstFall = w.seatsTaken.putIfAbsent(key, owner.id) == null;
        // The attacking side has taken ground from the defender.
        if (owner.id.equals(w.defenderId) && Wars.sideOf(w, captor.id) > 0) {
            w.groundTaken = true;
        }
        // Removal is by identity, so an equal but distinct settlement would stay.
        owner.settlements.removeIf(x -> x == seat);
        RecruitLoyalty.onSeatLost(owner.id);
        seat.governorUuid = null;
        seat.governorName = "";
        captor.settlements.add(seat);
        // The conquered fief's chunks leave the loser's territory.
        owner.territory.removeIf(c -> Fiefs.covers(seat.dimension, seat.chunkX, seat.chunkZ, seat.tier,
                c.dimension, c.x, c.z));
        // Only a first fall scores; a retaken town changes hands but adds nothing.
        int value = firstFall ? DrarozaConfig.captureValue(false, RealmTier.capIndex(seat.tier)) : 0;
        if (value > 0) Wars.addScore(st, w, captor.id, value);
        st.m_77762_();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.m_6846_().m_240416_(Component.m_237113_(
                    "§c⚔ §f" + seat.name + "§7 has fallen to §f" + captor.displayName + "§7. §8("
                    + owner.displayName + " loses a town)" + (firstFall ? "" : " — retaken")), false);
        }
        Chronicle.proclaim(st, "fall", captor.id, owner.id,
                seat.name + " fell to " + captor.displayName + ", taken from " + owner.displayName + ".");
        Cues.toRealms(Cues.Cue.SEAT_TAKEN, captor, owner);
        Epithets.credit(st, captor, Epithets.Deed.SEAT);
        Draroza.LOGGER.info("[Draroza] {} took the town {} from {} (war {}, +{})",
                captor.displayName, seat.name, owner.displayName, w.id, value);
    }

    /**
     * Whether the seat owner's garrison is awake right now.
     *
     * <p>A <b>present</b> member of the owning realm awakens it. So does arrears decay, and so does
     * a <b>vigil</b>. Otherwise the siege cannot advance.
     */
    private static boolean garrisonAwake(RealmState st, Realm seatOwner, List<Present> present, long nowMs) {
        // A member online anywhere in the war wakes the garrison, not only one standing on the
        // square.
        for (Present pr : present) {
            if (seatOwner.id.equals(st.playerRealm.get(pr.player().m_20148_()))) return true;
        }
        if (seatOwner.delinquencyDays >= DrarozaConfig.DELINQUENCY_DECAY_DAYS) return true;
        return seatOwner.inVigil(nowMs);
    }

    /** Is this chunk within the occupation radius of one of the realm's seats? */
    private static boolean nearAnySeat(Realm r, String dim, int cx, int cz) {
        int rad = DrarozaConfig.WAR_OCCUPY_SEAT_RADIUS_CHUNKS;
        Capital c = r.capital;
        // The distance is Chebyshev, so the radius covers a square. A radius of 2 covers 5×5
        // chunks around the seat.
        if (c != null && dim.equals(c.dimension)
                && Math.max(Math.abs(c.chunkX - cx), Math.abs(c.chunkZ - cz)) <= rad) return true;
        for (Settlement s : r.settlements) {
            if (s != null && dim.equals(s.dimension)
                    && Math.max(Math.abs(s.chunkX - cx), Math.abs(s.chunkZ - cz)) <= rad) return true;
        }
        return false;
    }

    // ── Seats ───────────────────────────────────────────────────────────

    /**
     * Advance the war's capital objectives. In each direction a siege on the other side's Capital
     * fills a meter; when it is full, the war ends through {@link Wars#winByCapital}.
     */
    private static void seats(RealmState st, War w, List<Present> present, long nowMs) {
        Realm attacker = st.realm(w.attackerId);
        Realm defender = st.realm(w.defenderId);
        if (attacker == null || defender == null) return;
        long delta = Math.min(DrarozaConfig.CAPTURE_TICK_MAX_MS,
                Math.max(0, nowMs - (w.lastSampleMs == 0 ? nowMs : w.lastSampleMs)));
        // Attacker besieges the defender; defender may besiege the attacker.
        if (!w.atkTookCap && besiegeable(defender)) {
            Capital c = defender.capital;
            // The value before pressing is kept for note, to detect a meter rising from zero.
            long was = w.atkCapHoldMs;
            w.atkCapHoldMs = pressSeat(st, w, present, c.dimension, c.chunkX, c.chunkZ, c.blockY,
                    +1, w.atkCapHoldMs, delta, garrisonAwake(st, defender, present, nowMs), nowMs);
            note(w, c.dimension + ";" + c.chunkX + ";" + c.chunkZ, +1, c.name, defender, attacker, true, was, w.atkCapHoldMs, nowMs);
            if (w.atkCapHoldMs >= DrarozaConfig.CAPTURE_HOLD_MS) {
                w.atkTookCap = true;
                announce(st, w, attacker, defender);
                // The defender's direction below is still evaluated in this same call.
                Wars.winByCapital(st, w, +1);
            }
        }
        if (!w.defTookCap && besiegeable(attacker)) {
            Capital c = attacker.capital;
            long was = w.defCapHoldMs;
            w.defCapHoldMs = pressSeat(st, w, present, c.dimension, c.chunkX, c.chunkZ, c.blockY,
                    -1, w.defCapHoldMs, delta, garrisonAwake(st, attacker, present, nowMs), nowMs);
            note(w, c.dimension + ";" + c.chunkX + ";" + c.chunkZ, -1, c.name, attacker, defender, true, was, w.defCapHoldMs, nowMs);
            if (w.defCapHoldMs >= DrarozaConfig.CAPTURE_HOLD_MS) {
                w.defTookCap = true;
                announce(st, w, defender, attacker);
                Wars.winByCapital(st, w, -1);
            }
        }
    }

    /** A capital can be besieged only once validated and at least the configured tier. */
    public static boolean besiegeable(Realm r) {
        return r != null && r.capital != null && r.capital.validated
                && RealmTier.capIndex(r.capital.tier) >= DrarozaConfig.CAPTURE_MIN_CAP_INDEX;
    }

    /**
     * One tick of the hold-the-centre meter.
     *
     * <p>While the garrison is not awake, a centre camped by enough besiegers with no defenders keeps
     * its progress without advancing; otherwise it drains. While awake, {@link #grip} applies.
     */
    private static long press(long held, long delta, int besiegers, int defenders, boolean awake) {
        if (!awake) {
            // Nobody to rouse: a held centre keeps its ground but makes no progress.
            boolean camped = besiegers >= DrarozaConfig.CAPTURE_MIN_ATTACKERS && defenders == 0;
            // When asleep and not camped, the meter drains at the full ratio; the 0,0 arguments
            // make grip drain.
            return camped ? held : grip(held, delta, 0, 0);
        }
        return grip(held, delta, besiegers, defenders);
    }

    /** Fill while enough besiegers hold the centre unopposed, otherwise drain by the configured ratio. */
    private static long grip(long held, long delta, int besiegers, int defenders) {
        boolean holding = besiegers >= DrarozaConfig.CAPTURE_MIN_ATTACKERS && defenders == 0;
        if (holding) return held + delta;
        // Example: delta 250 with drain ratio 2 removes 500, floored at 0.
        return Math.max(0L, held - delta * DrarozaConfig.CAPTURE_DRAIN_RATIO);
    }

    /** How many of {@code side} stand on this seat's square, optionally only those moving. */
    private static int count(List<Present> present, String dimension, int seatCx, int seatCz, int seatY,
                             int side, boolean requireMoving) {
        int n = 0;
        for (Present pr : present) {
            if (pr.side() != side) continue;
            // Besiegers must be moving to count, while defenders count even standing still.
            if (requireMoving && !pr.moving()) continue;
            ServerPlayer p = pr.player();
            if (onPlaza(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20183_(),
                    dimension, seatCx, seatCz, seatY)) n++;
        }
        return n;
    }

    /**
     * Is a position on the seat's square: same dimension, within the capture radius in chunks and,
     * if the seat has a height, within the Y band around it.
     */
    public static boolean onPlaza(String dim, BlockPos pos, String seatDim,
                                  int seatCx, int seatCz, int seatY) {
        if (!dim.equals(seatDim)) return false;
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        if (Math.max(Math.abs(seatCx - cx), Math.abs(seatCz - cz)) > DrarozaConfig.CAPTURE_RADIUS_CHUNKS) return false;
        // Integer.MIN_VALUE means the seat has no height, so any Y counts. The band is inclusive:
        // seatY 64 with a band of 8 accepts 56..72.
        return seatY == Integer.MIN_VALUE || Math.abs(pos.m_123342_() - seatY) <= DrarozaConfig.CAPTURE_Y_BAND;
    }

    /**
     * Press one seat's siege meter, returning its new value in ms, and record the state for the
     * live status.
     */
    private static long pressSeat(RealmState st, War w, List<Present> present, String dim, int cx, int cz, int y,
                                  int besiegerSide, long held, long delta, boolean awake, long nowMs) {
        // These statics are scratch state for note and are overwritten by every seat pressed.
        lastState = Hold.NONE;
        lastBesiegers = 0;
        lastSoldiers = 0;
        // 1. Nothing advances until the siege notice is open.
        if (!SiegeNotice.open(w, dim + ";" + cx + ";" + cz, nowMs)) return held;
        // Besiegers count only while moving; defenders count in any state.
        int bes = count(present, dim, cx, cz, y, besiegerSide, true);
        int def = count(present, dim, cx, cz, y, -besiegerSide, false);
        lastBesiegers = bes;
        // 2. No defending players, but defender recruits in sight still hold the square.
        if (def == 0 && bes >= DrarozaConfig.CAPTURE_MIN_ATTACKERS) {
            int soldiers = soldiersInSight(st, w, present, dim, cx, cz, y, besiegerSide, nowMs);
            // Recruits in sight freeze the meter: it neither fills nor drains.
            if (soldiers > 0) { lastSoldiers = soldiers; lastState = Hold.SOLDIERS; return held; }
        }
        // 3. Otherwise the ordinary meter.
        lastState = def > 0 ? Hold.DEFENDED
            : bes < DrarozaConfig.CAPTURE_MIN_ATTACKERS
                ? (bes == 0 && held == 0L ? Hold.NONE : Hold.TOO_FEW)
                : (!awake ? Hold.PAUSED : Hold.ADVANCING);
        // The recorded state is DEFENDED if any defender is present. Otherwise it is TOO_FEW below
        // the minimum, or NONE when the square is empty with no progress. With enough besiegers it
        // is PAUSED while asleep and ADVANCING while awake.
        return press(held, delta, bes, def, awake);
    }

    public enum Hold { ADVANCING, SOLDIERS, DEFENDED, TOO_FEW, PAUSED, NONE }

    /** A live read of what one side is doing to one seat. */
    public record Status(String warId, String seatKey, int besiegerSide,
                         String seatName, String ownerId, String ownerName, String besiegerId,
                         boolean capital, long held, Hold state, int besiegers, int soldiers, long atMs) { }

    private static Hold lastState = Hold.NONE;
    private static int lastSoldiers = 0;
    private static int lastBesiegers = 0;
    /**
     * Keyed "seatKey|side|warId", one entry per seat and direction.
     */
    private static final Map<String, Status> STATUS = new HashMap<>();

    /** Record one seat/direction's objective state, and announce the start of a capture. */
    private static void note(War w, String key, int side, String name, Realm owner, Realm besieger,
                             boolean capital, long was, long heldNow, long nowMs) {
        String k = key + "|" + side + "|" + w.id;
        Hold h = lastState;
        // Nothing happening and no progress: drop the entry.
        if (h == Hold.NONE && heldNow <= 0L) { STATUS.remove(k); return; }
        Status prev = STATUS.get(k);
        String seat = name == null || name.isEmpty() ? owner.displayName : name;
        STATUS.put(k, new Status(w.id, key, side, seat, owner.id,
                owner.displayName, besieger.id, capital, heldNow, h, lastBesiegers, lastSoldiers, nowMs));
        // The capture start is announced only when the meter rises from zero and the previous
        // status showed no progress, so it is not repeated every tick.
        if (was <= 0L && heldNow > 0L && (prev == null || prev.held() <= 0L)) {
            CaptureHud.captureBegun(owner, besieger, seat, capital, key);
        }
    }

    /** Objectives being worked, across every live war. */
    public static Collection<Status> statuses() { return STATUS.values(); }

    /** Drop everything belonging to a war that has ended. */
    static void forgetEnded(Set<String> liveWars) {
        // Only statuses are pruned here; anchors and nag times are kept.
        STATUS.values().removeIf(s -> !liveWars.contains(s.warId()));
    }

    /**
     * Has a player stayed within the move threshold of their {@link Anchor} for the idle window?
     * Without an anchor, no.
     */
    public static boolean idle(ServerPlayer p, long nowMs) {
        Anchor a = ANCHORS.get(p.m_20148_());
        // Unlike isMoving, a player without an anchor is not treated as idle.
        if (a == null) return false;
        int moved = Math.abs(p.m_20183_().m_123341_() - a.x()) + Math.abs(p.m_20183_().m_123343_() - a.z());
        return moved < DrarozaConfig.WAR_OCCUPY_MIN_MOVE_BLOCKS
                && nowMs - a.stampMs() >= DrarozaConfig.WAR_OCCUPY_IDLE_MS;
    }

    /** When each besieger was last told about recruits holding the square, so not every tick. */
    private static final Map<UUID, Long> NAGGED = new HashMap<>();

    /**
     * How many defender <b>recruits</b> on the square are in sight of a moving besieger on it.
     */
    private static int soldiersInSight(RealmState st, War w, List<Present> present, String dim,
                                       int cx, int cz, int y, int seatSide, long nowMs) {
        if (!DrarozaConfig.RECRUITS_CONTEST) return 0;   // a server can still say no
        // Only moving besiegers on the square look.
        List<ServerPlayer> besiegers = new ArrayList<>();
        for (Present pr : present) {
            if (pr.side() != seatSide || !pr.moving()) continue;
            if (!onPlaza(pr.player().m_9236_().m_46472_().m_135782_().toString(),
                    pr.player().m_20183_(), dim, cx, cz, y)) continue;
            besiegers.add(pr.player());
        }
        if (besiegers.isEmpty()) return 0;
        // The level comes from the first besieger; all besiegers here are on the square, so they
        // share the seat's dimension.
        ServerLevel level = besiegers.get(0).m_284548_();
        int r = DrarozaConfig.CAPTURE_RADIUS_CHUNKS;
        // Without a seat height, the box spans the level's full height bounds.
        int y0 = y == Integer.MIN_VALUE ? level.m_141937_() : y - DrarozaConfig.CAPTURE_Y_BAND;
        // The +1 makes the top of the band inclusive for whole blocks.
        int y1 = y == Integer.MIN_VALUE ? level.m_151558_() : y + DrarozaConfig.CAPTURE_Y_BAND + 1;
        // The box covers chunks cx-r..cx+r in blocks. For example, cx 10 and r 1 give x from 144
        // to 192.
        AABB box = new AABB(
                (cx - r) * 16.0, y0, (cz - r) * 16.0,
                (cx + r + 1) * 16.0, y1, (cz + r + 1) * 16.0);
        int n = 0;
        for (AbstractRecruitEntity s : level.m_6443_(AbstractRecruitEntity.class, box, LivingEntity::m_6084_)) {
            UUID owner = s.getOwnerUUID();
            String realm = owner == null ? null : st.playerRealm.get(owner);
            // Only recruits owned by players of the other side count; ownerless recruits never do.
            if (realm == null || Wars.sideOf(w, realm) != -seatSide) continue;
            // Only recruits on the square itself count.
            if (!onPlaza(dim, s.m_20183_(), dim, cx, cz, y)) continue;
            for (ServerPlayer b : besiegers) {
                // A recruit counts once, however many besiegers see it.
                if (b.m_142582_(s)) { n++; break; }
            }
        }
        if (n > 0) {
            // Tell the besiegers, at most once per nag interval each.
            for (ServerPlayer b : besiegers) {
                Long last = NAGGED.get(b.m_20148_());
                // The throttle is per player across all seats, so a besieger moving between
                // squares is still told at most once per interval.
                if (last != null && nowMs - last < DrarozaConfig.CONTEST_NAG_MS) continue;
                NAGGED.put(b.m_20148_(), nowMs);
                b.m_5661_(Component.m_237113_("§7The garrison still holds the town square: §f"
                        + n + (n == 1 ? " soldier" : " soldiers") + "§7 in sight. Clear them to take it."), true);
            }
        }
        return n;
    }

    // ── Announcements ────────────────────────────────────────────────────────────────────────────

    private static int seatValue(Capital c) {
        // A missing capital is valued at tier index 0.
        return DrarozaConfig.captureValue(true, c == null ? 0 : RealmTier.capIndex(c.tier));
    }

    private static void announce(RealmState st, War w, Realm taker, Realm loser) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        String seat = loser.capital != null && !loser.capital.name.isEmpty()
                ? loser.capital.name : loser.displayName;
        server.m_6846_().m_240416_(Component.m_237113_(
                "§4⚔ §e" + taker.displayName + "§4 has taken §e" + seat
                        + "§4, the capital of §e" + loser.displayName + "§4!"), false);
    }
}
