/*
 * Picks a random spot for a new camp on a ring around an anchor player in the overworld and
 * registers it in CampState. find tries up to SITE_ATTEMPTS candidates and rejects any outside the
 * world border, near a player, within a chunk buffer of claimed land, near a capital or
 * settlement, or too close to another camp. It also rejects spots at the wrong height above sea
 * level, on uneven ground or in a blocked biome, taking heights and biome from the level's chunk
 * generator. The first surviving spot goes to register, which mints an id no camp has used and
 * fills in the new camp.
 */
package com.draroza.camps;

import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.map.WorldBorderGuard;
import com.draroza.realm.Capital;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Where a camp can sit: jittered spacing, a seat exclusion, a flatness probe. */
public final class CampSiting {
    private CampSiting() {}

    /**
     * Returns null if the anchor is not in a server overworld, the generator cannot be resolved, a
     * centre height lookup throws, every attempt is rejected, or no free id is found.
     */
    public static Camp find(MinecraftServer server, RealmState rs, CampState cs, ServerPlayer anchor) {
        if (!(anchor.m_9236_() instanceof ServerLevel level)) return null;
        // Overworld only.
        if (!level.m_46472_().equals(Level.f_46428_)) return null;

        // Resolved per call.
        ChunkGenerator gen;
        RandomState rnd;
        try {
            gen = level.m_7726_().m_8481_();
            rnd = level.m_7726_().m_214994_();
        } catch (Throwable t) {
            return null;    // no generator: site nothing
        }

        String dim = level.m_46472_().m_135782_().toString();
        // Sea level is the reference for the altitude floor and ceiling below.
        int sea = level.m_5736_();

        attempts:
        for (int attempt = 0; attempt < CampConfig.SITE_ATTEMPTS; attempt++) {
            // A random angle and a distance in [RING_MIN, RING_MAX) pick a point on a ring around
            // the anchor; with RING_MIN 200, RING_MAX 400 and a draw of 0.25, dist = 200 + 50 =
            // 250.
            double ang = Math.random() * Math.PI * 2.0;
            int dist = CampConfig.RING_MIN
                    + (int) (Math.random() * (CampConfig.RING_MAX - CampConfig.RING_MIN));
            // The int casts truncate toward zero, pulling fractional offsets in toward the anchor.
            int x = anchor.m_146903_() + (int) (Math.cos(ang) * dist);
            int z = anchor.m_146907_() + (int) (Math.sin(ang) * dist);

            // Never site a camp outside the world border.
            if (WorldBorderGuard.outside(x, z)) continue;

            // Not someone's doorstep.
            if (anyPlayerWithin(server, dim, x, z, CampConfig.MIN_PLAYER_DIST)) continue;

            // Not on or near claimed land.
            int cx = x >> 4;
            int cz = z >> 4;
            // Scans a (2·CLAIM_BUFFER_CHUNKS+1)-square of chunks around the candidate's chunk,
            // where x >> 4 floors so block -1 lands in chunk -1; any owner abandons the attempt
            // through the labelled continue.
            for (int bx = -CampConfig.CLAIM_BUFFER_CHUNKS; bx <= CampConfig.CLAIM_BUFFER_CHUNKS; bx++) {
                for (int bz = -CampConfig.CLAIM_BUFFER_CHUNKS; bz <= CampConfig.CLAIM_BUFFER_CHUNKS; bz++) {
                    if (RealmClaims.ownerId(rs, dim, cx + bx, cz + bz) != null) continue attempts;
                }
            }
            // Not near a capital or settlement.
            if (nearAnySeat(rs, dim, x, z)) continue;

            // Squared spacing is compared in long so large coordinates cannot overflow; every camp
            // in the same dimension counts, doomed ones included.
            boolean tooClose = false;
            for (Camp o : cs.camps.values()) {
                if (!o.dimension.equals(dim)) continue;
                long cdx = o.x - x, cdz = o.z - z;
                if (cdx * cdx + cdz * cdz < (long) CampConfig.MIN_CAMP_SPACING * CampConfig.MIN_CAMP_SPACING) {
                    tooClose = true;
                    break;
                }
            }
            if (tooClose) continue;

            int y;
            try {
                // A throw here ends the whole search, not just this attempt.
                y = gen.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rnd);
            } catch (Throwable t) { return null; }
            // Altitude floor: a land camp mustn't site underwater.
            if (y < sea + CampConfig.SEA_CLEARANCE) continue;
            // Altitude ceiling: no camps in mountains.
            if (y > sea + CampConfig.MAX_ALTITUDE_ABOVE_SEA) continue;

            // Flatness probe out to the footprint edge.
            int probe = Math.max(CampConfig.FLAT_PROBE, CampBuilder.maxFootprint(level) / 2);
            int lo = y, hi = y;
            boolean flat = true;
            // Eight samples at 45-degree steps, with lo and hi seeded from the centre height; a
            // centre of 70 and samples from 66 to 73 give a spread of 7, rejected whenever
            // FLAT_TOLERANCE is below 7.
            for (int i = 0; i < 8; i++) {
                double pa = Math.PI * 2.0 * i / 8.0;
                int px = x + (int) Math.round(Math.cos(pa) * probe);
                int pz = z + (int) Math.round(Math.sin(pa) * probe);
                int h;
                try {
                    h = gen.m_214096_(px, pz, Heightmap.Types.WORLD_SURFACE_WG, level, rnd);
                } catch (Throwable t) { flat = false; break; }
                lo = Math.min(lo, h);
                hi = Math.max(hi, h);
            }
            // A sample that throws rejects this site but lets the search move on.
            if (!flat) continue;
            if (hi - lo > CampConfig.FLAT_TOLERANCE) continue;

            // Biome: skip any on the blocked list.
            try {
                // Biome lookup uses quarter-block coordinates, hence >> 2 on each axis; a missing
                // key or any exception lets the site through.
                Holder<Biome> biome = gen.m_62218_().m_203407_(x >> 2, y >> 2, z >> 2, rnd.m_224579_());
                ResourceKey<Biome> key = biome == null ? null : biome.m_203543_().orElse(null);
                if (key != null && CampConfig.BLOCKED_BIOMES.contains(key.m_135782_().toString()))
                    continue;
            } catch (Throwable ignored) {}

            // A candidate that passes every check ends the search, whether or not an id can be
            // minted.
            Camp c = register(cs, dim, x, y, z);
            if (c != null) return c;
            // No free id: give up this round rather than re-roll.
            return null;
        }
        return null;
    }

    /**
     * Mint a camp at the site. Null when no id unused by a live or retired
     * camp turns up.
     */
    private static Camp register(CampState cs, String dim, int x, int y, int z) {
        String id;
        int guard = 0;
        // Ids are the first 8 hex digits of a random UUID; at most 64 draws are made, and the
        // check after the loop catches a collision on the last one.
        do { id = UUID.randomUUID().toString().replace("-", "").substring(0, 8); }
        while ((cs.retiredIds.contains(id) || cs.camps.containsKey(id)) && ++guard < 64);
        if (cs.retiredIds.contains(id) || cs.camps.containsKey(id)) return null;

        Camp c = new Camp();
        c.id = id;
        c.name = Camps.nameOf(id);
        c.dimension = dim;
        c.x = x; c.y = y; c.z = z;
        // One random draw sets both stance and archetype, so a new camp is either hostile bandits
        // or a peaceful levy.
        c.bornHostile = Math.random() < CampConfig.HOSTILE_AT_BIRTH;
        c.stance = (byte) (c.bornHostile ? 1 : 0);
        c.archetype = (byte) (c.bornHostile ? 1 : 0);
        // The +1 makes the size uniform over CAMP_SIZE_MIN..CAMP_SIZE_MAX inclusive; for 4..6, a
        // draw of 0.99 gives 4 + (int) 2.97 = 6.
        c.size = CampConfig.CAMP_SIZE_MIN
                + (int) (Math.random() * (CampConfig.CAMP_SIZE_MAX - CampConfig.CAMP_SIZE_MIN + 1));
        long now = System.currentTimeMillis();
        c.createdMs = now;
        c.lastSeenMs = now;
        c.repopulateAtMs = now;     // due immediately
        c.built = false;            // not yet built
        cs.camps.put(id, c);
        // The id goes into retiredIds at once, so it can never be minted again, even after the
        // camp is gone.
        cs.retiredIds.add(id);
        cs.lastSitedMs = now;
        cs.m_77762_();
        return c;
    }

    /** Is any player in the dimension within {@code radius} blocks of the spot? */
    static boolean anyPlayerWithin(MinecraftServer server, String dim, int x, int z, int radius) {
        // Squared radius in long; a player exactly at radius counts as within.
        long r2 = (long) radius * radius;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!p.m_9236_().m_46472_().m_135782_().toString().equals(dim)) continue;
            long dx = p.m_146903_() - x, dz = p.m_146907_() - z;
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    /**
     * Capitals count only once placed, settlements always; a spot strictly closer than
     * MIN_SEAT_DIST to either is refused.
     */
    private static boolean nearAnySeat(RealmState rs, String dim, int x, int z) {
        long r2 = (long) CampConfig.MIN_SEAT_DIST * CampConfig.MIN_SEAT_DIST;
        for (Realm r : rs.realms.values()) {
            Capital cap = r.capital;
            if (cap != null && cap.isPlaced() && cap.dimension.equals(dim)) {
                long dx = cap.blockX - x, dz = cap.blockZ - z;
                if (dx * dx + dz * dz < r2) return true;
            }
            for (Settlement s : r.settlements) {
                if (!s.dimension.equals(dim)) continue;
                long dx = s.blockX - x, dz = s.blockZ - z;
                if (dx * dx + dz * dz < r2) return true;
            }
        }
        return false;
    }
}
