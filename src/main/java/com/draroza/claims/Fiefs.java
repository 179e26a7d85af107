package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capital;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;

import java.util.HashSet;
import java.util.Set;
import java.util.function.ObjIntConsumer;

/**
 * A standing seat (the capital or a settlement) holds a fief: its home chunk
 * and every chunk within Chebyshev distance of it, the radius set by the
 * seat's tier. A seat at tier {@code "none"} holds no fief.
 */
public final class Fiefs {
    private Fiefs() {}

    /** Half-width of a fief in chunks, read from the config. */
    public static int radius(String tier) {
        return DrarozaConfig.capitalRadius(tier);
    }

    private static boolean holds(String tier, boolean validated) {
        // A null tier, the "none" tier, or an unvalidated seat holds no fief.
        return validated && tier != null && !"none".equals(tier);
    }

    /** A capital holds a fief once it is placed, validated and tiered. */
    public static boolean holdsFief(Capital c) {
        return c != null && c.isPlaced() && holds(c.tier, c.validated);
    }

    /** A settlement holds a fief once validated and tiered, or as a colony
     *  at the {@code "colony"} tier. */
    public static boolean holdsFief(Settlement s) {
        // A colony at the "colony" tier holds a fief even when it is not validated.
        return s != null && (holds(s.tier, s.validated)
                || (s.colony && "colony".equals(s.tier)));
    }

    /** The one covering test: same dimension and within the tier's radius. */
    public static boolean covers(String seatDim, int seatCx, int seatCz,
                                  String tier, String dim, int cx, int cz) {
        if (seatDim == null || !seatDim.equals(dim)) return false;
        int r = radius(tier);
        // Chebyshev distance, so the fief is a square: radius 2 covers 5x5 = 25 chunks.
        return Math.max(Math.abs(seatCx - cx), Math.abs(seatCz - cz)) <= r;
    }

    /** A fief's seat as callers see it: its name, home chunk, block centre
     *  and tier. */
    public record Seat(boolean capital, String name,
                       String dim, int cx, int cz, int bx, int by, int bz,
                       String tier) {
        /**
         * Same format as the keys built in seatByKey and emit; change them all together.
         */
        public String key() { return dim + ";" + cx + ";" + cz; }
        /** The radius this seat answers for. */
        public int radius() { return Fiefs.radius(tier); }
    }

    private static Seat seatOf(Capital c, Realm r) {
        // An unnamed capital takes the realm's display name.
        String n = (c.name == null || c.name.isEmpty()) ? r.displayName : c.name;
        // Block centre of the home chunk, e.g. chunkX 3 gives 56.
        return new Seat(true, n, c.dimension, c.chunkX, c.chunkZ,
                (c.chunkX << 4) + 8, c.blockY, (c.chunkZ << 4) + 8, c.tier);
    }

    private static Seat seatOf(Settlement s, Realm r) {
        String n = (s.name == null || s.name.isEmpty()) ? "a town of " + r.displayName : s.name;
        return new Seat(false, n, s.dimension, s.chunkX, s.chunkZ,
                (s.chunkX << 4) + 8, s.blockY, (s.chunkZ << 4) + 8, s.tier);
    }

    /**
     * The standing seat whose fief covers this chunk, the nearest centre if
     * several do; the capital wins ties.
     */
    public static Seat seatAt(Realm r, String dim, int cx, int cz) {
        if (r == null) return null;
        Seat best = null;
        int bestD = Integer.MAX_VALUE;
        Capital c = r.capital;
        if (holdsFief(c) && covers(c.dimension, c.chunkX, c.chunkZ, c.tier, dim, cx, cz)) {
            best = seatOf(c, r);
            // The capital is seeded first, and a settlement replaces it only when strictly nearer.
            // Ties therefore go to the capital, and among settlements to the earlier one.
            bestD = Math.max(Math.abs(c.chunkX - cx), Math.abs(c.chunkZ - cz));
        }
        for (Settlement s : r.settlements) {
            if (!holdsFief(s) || !covers(s.dimension, s.chunkX, s.chunkZ, s.tier, dim, cx, cz)) continue;
            int d = Math.max(Math.abs(s.chunkX - cx), Math.abs(s.chunkZ - cz));
            if (d < bestD) { bestD = d; best = seatOf(s, r); }
        }
        return best;
    }

    /** The standing seat with this {@link Seat#key()}, or null. */
    public static Seat seatByKey(Realm r, String key) {
        if (r == null || key == null) return null;
        Capital c = r.capital;
        if (holdsFief(c) && key.equals(c.dimension + ";" + c.chunkX + ";" + c.chunkZ)) {
            return seatOf(c, r);
        }
        for (Settlement s : r.settlements) {
            if (holdsFief(s) && key.equals(s.dimension + ";" + s.chunkX + ";" + s.chunkZ)) {
                return seatOf(s, r);
            }
        }
        return null;
    }

    /** Is this chunk inside the seat's radius and owned by the realm? */
    public static boolean inFief(RealmState st, Realm r, Seat s, String dim, int cx, int cz) {
        // Being within the radius is not enough; the realm must also own the chunk.
        return s != null && covers(s.dim(), s.cx(), s.cz(), s.tier(), dim, cx, cz)
                && r.id.equals(RealmClaims.ownerId(st, dim, cx, cz));
    }

    /** A settlement whose fief covers this chunk, if any. */
    public static Settlement townAt(Realm r, String dim, int cx, int cz) {
        if (r == null) return null;
        for (Settlement s : r.settlements) {
            // Returns the first covering settlement in list order, not the nearest one.
            if (holdsFief(s) && covers(s.dimension, s.chunkX, s.chunkZ, s.tier, dim, cx, cz)) return s;
        }
        return null;
    }

    /** Does any of this realm's fiefs cover this chunk? */
    public static boolean covered(Realm r, String dim, int cx, int cz) {
        if (r == null) return false;
        Capital c = r.capital;
        if (holdsFief(c) && covers(c.dimension, c.chunkX, c.chunkZ, c.tier, dim, cx, cz)) return true;
        for (Settlement s : r.settlements) {
            if (holdsFief(s) && covers(s.dimension, s.chunkX, s.chunkZ, s.tier, dim, cx, cz)) return true;
        }
        return false;
    }

    /** How many distinct chunks the fiefs cover; overlaps count once. */
    public static int chunkCount(Realm r) {
        // The set counts overlaps once: two radius-1 fiefs whose centres are 2 chunks apart give 9
        // + 9 - 3 = 15.
        Set<String> keys = new HashSet<>();
        forEachChunk(r, (k, i) -> keys.add(k));
        return keys.size();
    }

    /** Feed the key of every chunk of every fief to {@code out}. Overlapping
     *  fiefs repeat keys; the int passed along is always 0. */
    public static void forEachChunk(Realm r, ObjIntConsumer<String> out) {
        if (r == null) return;
        Capital c = r.capital;
        if (holdsFief(c)) emit(c.dimension, c.chunkX, c.chunkZ, c.tier, out);
        for (Settlement s : r.settlements) {
            if (holdsFief(s)) emit(s.dimension, s.chunkX, s.chunkZ, s.tier, out);
        }
    }

    private static void emit(String dim, int cx, int cz, String tier,
                             ObjIntConsumer<String> out) {
        int r = radius(tier);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                out.accept(dim + ";" + (cx + dx) + ";" + (cz + dz), 0);
            }
        }
    }

    /** Drops territory chunks a fief already covers; returns how many went. */
    public static int absorb(Realm r) {
        if (r == null) return 0;
        int before = r.territory.size();
        // Loose territory survives only where no fief covers it.
        r.territory.removeIf(c -> covered(r, c.dimension, c.x, c.z));
        return before - r.territory.size();
    }

    /** A fief's radius plus a two-chunk margin. */
    public static int bufferReach(String tier) { return radius(tier) + 2; }
}
