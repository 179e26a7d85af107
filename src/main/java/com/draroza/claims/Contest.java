package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;
import com.draroza.war.War;
import com.draroza.war.Wars;

/**
 * Taking an enemy realm's land chunk by chunk during a war.
 *
 * <p>A chunk can be taken only from a realm you are at war with, only when it
 * borders land you hold, not when too many of its neighbours belong to its
 * owner, and never inside a capital or town. Only the first take of each chunk
 * in a war scores, capped per side at {@code DrarozaConfig.CONTEST_SCORE_CAP}.
 */
public final class Contest {

    private Contest() {}

    /** Score paid per chunk taken. */
    private static int contestScore() {
        // Read on every call, so a config change applies to the next take.
        return DrarozaConfig.CONTEST_SCORE;
    }

    public record Result(boolean ok, String reason) {}

    private static Result no(String why) { return new Result(false, why); }
    private static final Result OK = new Result(true, null);

    /** May the realm {@code mine} take this chunk from its holder right now? */
    public static Result check(RealmState st, Realm mine, String dim, int cx, int cz) {
        if (mine == null) return no("You are not in a realm.");

        Realm owner = RealmClaims.owner(st, dim, cx, cz);
        if (owner == null) return no("This ground belongs to nobody \u2014 there is nothing to take.");
        if (owner.id.equals(mine.id)) return no("This is already your realm's land.");

        // Capital and town fief chunks cannot be taken one at a time.
        if (Fiefs.covered(owner, dim, cx, cz)) {
            // Called "capital" only if the capital holds a fief that covers this chunk. Any other
            // covering fief is called a town.
            boolean capital = owner.capital != null && Fiefs.holdsFief(owner.capital)
                    && Fiefs.covers(owner.capital.dimension, owner.capital.chunkX,
                        owner.capital.chunkZ, owner.capital.tier, dim, cx, cz);
            String seat = capital ? "capital" : "town";
            return no("That is " + owner.displayName + "'s " + seat + " \u2014 a " + seat
                + " cannot be taken chunk by chunk. Hold its town square to take the whole "
                + seat + ".");
        }

        War w = Wars.activeBetween(st, mine.id, owner.id);
        if (w == null) return no("You are not at war with " + owner.displayName + ".");

        // Inward gate: a chunk with too many neighbours held by its owner is
        // interior land and must be taken from the edge.
        if (friendlyNeighbours(st, owner, dim, cx, cz) >= DrarozaConfig.CONTEST_MAX_FRIENDLY_NEIGHBOURS) {
            return no("That is the heart of " + owner.displayName
                + "'s land \u2014 you must take it from the edge.");
        }

        // Outward gate: the chunk must touch land the taker already holds.
        if (!adjacentToUs(st, mine, dim, cx, cz)) {
            return no("You can only take ground that borders land you already hold.");
        }

        return OK;
    }

    /** How many of the 8 chunks around (dim,cx,cz) {@code owner} holds. */
    private static int friendlyNeighbours(RealmState st, Realm owner, String dim, int cx, int cz) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                Realm o = RealmClaims.owner(st, dim, cx + dx, cz + dz);
                if (o != null && o.id.equals(owner.id)) n++;
            }
        }
        return n;
    }

    /** True if any of the 8 chunks around (dim,cx,cz) is held by {@code mine}. */
    private static boolean adjacentToUs(RealmState st, Realm mine, String dim, int cx, int cz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                Realm n = RealmClaims.owner(st, dim, cx + dx, cz + dz);
                if (n != null && n.id.equals(mine.id)) return true;
            }
        }
        return false;
    }

    /** Apply a validated takeover: move the chunk and score the take. */
    public static void take(RealmState st, Realm mine, Realm owner, String dim, int cx, int cz) {
        // Does not re-run check(). Callers must validate first.
        ChunkRef ref = new ChunkRef(dim, cx, cz);
        owner.territory.removeIf(c -> c.dimension.equals(dim) && c.x == cx && c.z == cz);
        mine.territory.add(ref);

        War w = Wars.activeBetween(st, mine.id, owner.id);
        if (w != null) {
            String key = w.id + ";" + dim + ";" + cx + ";" + cz;
            // The first losing realm is recorded. A chunk traded back and forth scores once per
            // war, for whoever took it first.
            boolean firstTake = st.contested.putIfAbsent(key, owner.id) == null;
            // Record that the attacking side took ground from the defender.
            if (owner.id.equals(w.defenderId) && Wars.sideOf(w, mine.id) > 0) {
                w.groundTaken = true;
            }
            // Score only the FIRST take of a chunk in this war.
            if (firstTake) award(st, w, mine);
        }
        // Runs even with no active war, when the chunk moves without scoring.
        st.m_77762_();
    }

    /** Credit the contest score to the taker's side, capped per side.
     *  Realms with no side in the war score nothing. */
    private static void award(RealmState st, War w, Realm mine) {
        int side = Wars.sideOf(w, mine.id);
        if (side == 0) return;
        int earned = side > 0 ? w.atkContestScore : w.defContestScore;
        // With a cap of 10, a score of 3 and 9 already earned, room is 1 and pay is 1.
        int room = DrarozaConfig.CONTEST_SCORE_CAP - earned;
        if (room <= 0) return;
        int pay = Math.min(contestScore(), room);
        if (side > 0) w.atkContestScore += pay; else w.defContestScore += pay;
        // The same capped amount goes to the war score and the side's contest counter.
        Wars.addScore(st, w, mine.id, pay);
    }
}
