package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capital;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Frontier marches — the part of the realm it has not the hand to hold.
 *
 * <p>Chunks a realm has claimed that lie outside its fiefs and beyond the
 * command reach of every commanded seat are <em>unruled marches</em>.
 *
 * <p>Whoever dwells on an owner's march long enough opens it for a while;
 * once that opening has lapsed, the next visit starts the clock over.
 */
public final class Marches {

    private Marches() {}

    /**
     * How far a seat of the given tier commands, in chunks — its fief radius
     * plus the configured command range.
     */
    public static int commandReach(String seatTier) {
        // Reach is in chunks and is compared in withinReach as the larger of the two axis
        // distances. For example, a fief radius of 2 plus a command range of 3 gives 5, so a chunk
        // 5 steps away on a diagonal is still in reach.
        return Fiefs.radius(seatTier) + DrarozaConfig.COMMAND_RANGE_CHUNKS;
    }

    /**
     * Whether a seat can bring its order to bear. A capital commands while it
     * holds a fief; a settlement also needs a governor who is still a member.
     */
    private static boolean commanded(Capital c) {
        return Fiefs.holdsFief(c);
    }

    private static boolean commanded(Realm r, Settlement s) {
        // A governor who has left the realm stops the settlement from commanding, even while it
        // still holds a fief.
        return Fiefs.holdsFief(s) && s.governorUuid != null && r.members.containsKey(s.governorUuid);
    }

    private static boolean withinReach(String dimA, int cxA, int czA, String tier, String dimB, int cxB, int czB) {
        // A null dimension, or a different one, is out of reach whatever the distance.
        if (dimA == null || !dimA.equals(dimB)) return false;
        // This makes the reach a square of side 2*reach+1 around the seat. With a seat at (10,10)
        // and reach 5, chunk (15,4) is in reach and (16,10) is not.
        return Math.max(Math.abs(cxA - cxB), Math.abs(czA - czB)) <= commandReach(tier);
    }

    /**
     * An unruled march: outside the realm's fiefs and beyond the reach of
     * every commanded seat.
     */
    public static boolean unruled(Realm r, String dim, int cx, int cz) {
        if (r == null) return false;
        // Any fief coverage makes a chunk ruled, even when no seat is commanded.
        if (Fiefs.covered(r, dim, cx, cz)) return false;
        Capital c = r.capital;
        if (commanded(c) && withinReach(c.dimension, c.chunkX, c.chunkZ, c.tier, dim, cx, cz)) return false;
        for (Settlement s : r.settlements) {
            if (commanded(r, s) && withinReach(s.dimension, s.chunkX, s.chunkZ, s.tier, dim, cx, cz)) return false;
        }
        return true;
    }

    /**
     * Whether a chunk may be raided: the realm must be past its new-realm
     * protection and the chunk must be unruled.
     */
    public static boolean raidable(Realm r, String dim, int cx, int cz, long nowMs) {
        if (r == null) return false;
        // The comparison is strict. If protection were 1000 ms, a realm founded at t is raidable
        // from exactly t+1000.
        if (nowMs - r.foundedAtMs < DrarozaConfig.NEW_REALM_PROTECTION_MS) return false;
        return unruled(r, dim, cx, cz);
    }

    /** How many of a realm's seats are commanded. */
    public static int commandedSeats(Realm r) {
        if (r == null) return 0;
        int n = commanded(r.capital) ? 1 : 0;
        for (Settlement s : r.settlements) if (commanded(r, s)) n++;
        return n;
    }

    // ─── Dominion, counted honestly ──────────────────────────────────────
    //
    // A realm's territory is what it has claimed; its RULED chunks are what its
    // orders actually reach. Ruled counts are cached per realm and the cache is
    // cleared whenever RealmState.version changes.

    private static final Map<String, Integer> RULED = new HashMap<>();
    /**
     * A value of -1 marks that no cache has been built yet.
     */
    private static int builtVersion = -1;

    /** Territory actually under order — territory minus the unruled marches. */
    public static int ruledChunks(Realm r) {
        if (r == null) return 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server there is no ledger version to check against, so the full territory is
        // returned and nothing is cached.
        if (server == null) return r.territory.size();
        RealmState st = RealmState.get(server);
        // Any ledger change drops every realm's count. Counts are then recomputed lazily, one
        // realm at a time.
        if (st.version != builtVersion) { RULED.clear(); builtVersion = st.version; }

        Integer cached = RULED.get(r.id);
        if (cached != null) return cached;
        int n = 0;
        for (ChunkRef c : r.territory) {
            // Each chunk walks every seat, so the cost is territory times seats. This is why the
            // result is cached.
            if (!unruled(r, c.dimension, c.x, c.z)) n++;
        }
        RULED.put(r.id, n);
        return n;
    }

    /** Claimed chunks that lie in unruled marches. */
    public static int unruledChunks(Realm r) {
        // When no server is running, ruledChunks returns the full size, so this returns 0.
        return r == null ? 0 : r.territory.size() - ruledChunks(r);
    }

    // ─── Dwelling ────────────────────────────────────────────────────────

    /** Whose land a visitor is dwelling on, since when, and until when it is open. */
    private static final class Dwell {
        String realmId;
        long sinceMs;
        /**
         * 0 means the dwell never opened. observe and leave both test openUntilMs > 0 for this.
         */
        long openUntilMs;
    }

    private static final Map<UUID, Dwell> DWELL = new HashMap<>();

    public enum Verdict {
        STARTED,     // first footstep on this owner's land — the clock starts
        WAITING,     // still dwelling — order has not lapsed yet
        JUST_OPENED, // this very step tipped it: the land is open, go to work
        OPEN         // it has been open a while
    }

    /**
     * Register presence on an owner's ground and read the verdict.
     *
     * <p>A new owner, or an opening that has lapsed, restarts the clock.
     * Otherwise the land stays open until {@code openUntilMs}, and once the
     * dwell time has passed it opens for {@link DrarozaConfig#MARCH_OPEN_MS}.
     */
    public static Verdict observe(UUID who, String ownerRealmId, long nowMs) {
        Dwell d = DWELL.get(who);
        // Here the clock restarts. After an opening lapses, the next call returns STARTED, not
        // OPEN.
        if (d == null || !ownerRealmId.equals(d.realmId)
                || (d.openUntilMs > 0 && nowMs >= d.openUntilMs)) {
            // A different land, or the opening here has lapsed.
            d = new Dwell();
            d.realmId = ownerRealmId;
            d.sinceMs = nowMs;
            DWELL.put(who, d);
            return Verdict.STARTED;
        }
        // While openUntilMs is still 0 this test is false, so a fresh dwell falls through to the
        // timing check.
        if (nowMs < d.openUntilMs) return Verdict.OPEN;
        // Suppose MARCH_DWELL_MS is 30000 and the dwell started at 1000. A call at 20000 gives
        // WAITING, and one at 31000 gives JUST_OPENED.
        if (nowMs - d.sinceMs < DrarozaConfig.MARCH_DWELL_MS) return Verdict.WAITING;
        d.openUntilMs = nowMs + DrarozaConfig.MARCH_OPEN_MS;
        return Verdict.JUST_OPENED;
    }

    /**
     * Presence that did not resume. A dwell that never opened, or whose
     * opening has lapsed, is forgotten; an open one is kept until it lapses.
     */
    public static void leave(UUID who, long nowMs) {
        Dwell d = DWELL.get(who);
        if (d == null) return;
        // An open dwell outlives leaving, so a visitor who comes back inside the window still gets
        // OPEN.
        if (d.openUntilMs > 0 && nowMs < d.openUntilMs) return;
        DWELL.remove(who);
    }

    /** Whether an owner's ground is open to this visitor right now. */
    public static boolean open(UUID who, String ownerRealmId, long nowMs) {
        Dwell d = DWELL.get(who);
        // An opening counts only on the realm where it was earned.
        return d != null && ownerRealmId.equals(d.realmId) && nowMs < d.openUntilMs;
    }

    /** Seconds of dwell left before the land opens. */
    public static long secondsLeft(UUID who, long nowMs) {
        Dwell d = DWELL.get(who);
        if (d == null) return DrarozaConfig.MARCH_DWELL_MS / 1000;
        // Integer division truncates, so 4500 ms left reads as 4. Once the dwell time has passed,
        // the result is clamped to 0.
        return Math.max(0, (DrarozaConfig.MARCH_DWELL_MS - (nowMs - d.sinceMs)) / 1000);
    }

    /** Forget a visitor's dwell entirely. */
    public static void forget(UUID who) {
        DWELL.remove(who);
    }
}
