/*
 * Spawns recruits to bring a camp up to its size, and sets each one to hold its spawn point. fill
 * works out how many are missing under a global cap. It picks a spot first from a cached list of
 * interior floor positions inside the bounding box of the camp's props, then falls back to a
 * random point on a ring around the camp. Each recruit is geared, priced with camp premiums,
 * tagged with the camp id, given its stance, joined to the camp's team and recorded in c.ghosts.
 * The interior list is cached per camp id until forget removes it.
 */
package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.recruits.RecruitEncounters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class CampPopulation {
    private CampPopulation() {}

    /**
     * Returns the number of recruits actually spawned.
     */
    public static int fill(ServerLevel level, RealmState rs, CampState cs, Camp c, long now) {
        MinecraftServer server = level.m_7654_(); if (server == null) return 0;
        // Example: size 6 with 4 ghosts gives want 2; the next line lowers it to 1 if the global
        // cap has only one slot left across all camps.
        int want = Math.max(0, c.size - c.ghosts.size()); if (want == 0) return 0;
        want = Math.min(want, CampConfig.GLOBAL_CAMP_RECRUITS - cs.totalGhosts());
        if (want <= 0) return 0;
        // Team setup and grudges are applied once per fill, before any spawn.
        CampTeams.ensure(server, c);
        CampTeams.applyGrudges(server, c);
        int made = 0;
        for (int i = 0; i < want; i++) {
            BlockPos at = insideSpot(level, c);
            if (at == null) at = ringSpot(level, c);
            // A slot with no spot is skipped without retry, so fewer than want may be made.
            if (at == null) continue;
            String type = RecruitEncounters.rollType();
            EntityType<?> et = BuiltInRegistries.f_256780_.m_7745_(
                    new ResourceLocation("recruits", type));
            if (et == null) continue;
            Entity e;
            // A spawn that throws is logged at debug and its slot skipped.
            try { e = et.m_262496_(level, at, MobSpawnType.NATURAL); }
            catch (Throwable t) { Draroza.LOGGER.debug("[Draroza] camp spawn refused: {}", t.toString()); continue; }
            if (e instanceof AbstractRecruitEntity r) {
                RecruitEncounters.gear(r, type);
                // Cost becomes base + CAMP_PREMIUM, plus BANDIT_PREMIUM when the camp is hostile.
                r.setCost(r.getCost() + CampConfig.CAMP_PREMIUM + (c.hostile() ? CampConfig.BANDIT_PREMIUM : 0));
                r.getPersistentData().m_128359_(Camps.TAG_CAMP, c.id);
                CampPopulation.stance(r, c, at);
                CampTeams.join(server, c, r);
                c.ghosts.add(r.m_20148_());
                made++;
            } else if (e != null) e.m_146870_();
        }
        // populatedMs, relighting and cs.m_77762_ happen only when at least one recruit was made.
        if (made > 0) {
            c.populatedMs = now;
            CampBuilder.relight(level, c);
            cs.m_77762_();
        }
        return made;
    }

    public static void stance(AbstractRecruitEntity r, Camp c, BlockPos at) {
        // If any call throws, the settings after it are not applied; the failure is only logged at
        // debug.
        try {
            r.setAggroState(c.hostile() ? CampConfig.AGGRO_HOSTILE : CampConfig.AGGRO_NEUTRAL);
            r.setListen(false);
            r.setFollowState(1);
            // Holds the centre of the block: x + 0.5, z + 0.5 at the spot's own y.
            r.setHoldPos(new Vec3(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5));
            r.setShouldHoldPos(true);
            r.despawnTimer = -1;
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] camp stance failed: {}", t.toString());
        }
    }

    /**
     * Scans a camp once and caches even an empty list, so a camp without an interior is not
     * rescanned. Up to 8 random picks are rechecked, because the blocks may have changed since the
     * scan.
     */
    private static BlockPos insideSpot(ServerLevel level, Camp c) {
        List<BlockPos> spots = INSIDE.get(c.id);
        if (spots == null) {
            spots = scanInside(level, c);
            INSIDE.put(c.id, spots);
            Draroza.LOGGER.debug("[Draroza] camp {} has {} interior spawn spot(s)", c.id, spots.size());
        }
        if (spots.isEmpty()) return null;
        for (int tries = 0; tries < 8; tries++) {
            BlockPos p = spots.get((int) (Math.random() * spots.size()));
            if (level.m_46749_(p) && standable(level, p)) return p;
        }
        return null;
    }

    /**
     * Static, keyed only by camp id, and with no locking.
     */
    private static final Map<String, List<BlockPos>> INSIDE = new HashMap<>();

    public static void forget(String campId) { INSIDE.remove(campId); }

    /**
     * Props store packed positions in p[0]. The interior is their x/z box shrunk by one on each
     * side; props spanning x 10..14 scan x 11..13, and a span under 3 yields nothing. Each column
     * keeps its lowest standable y from c.y - 1 up to min(maxY, c.y + 6).
     */
    private static List<BlockPos> scanInside(ServerLevel level, Camp c) {
        List<BlockPos> out = new ArrayList<>();
        if (c.props.isEmpty()) return out;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (long[] p : c.props) {
            BlockPos q = BlockPos.m_122022_(p[0]);
            minX = Math.min(minX, q.m_123341_()); maxX = Math.max(maxX, q.m_123341_());
            minZ = Math.min(minZ, q.m_123343_()); maxZ = Math.max(maxZ, q.m_123343_());
            maxY = Math.max(maxY, q.m_123342_());
        }
        for (int x = minX + 1; x <= maxX - 1; x++) for (int z = minZ + 1; z <= maxZ - 1; z++) {
            for (int y = c.y - 1; y <= Math.min(maxY, c.y + 6); y++) {
                BlockPos at = new BlockPos(x, y, z);
                if (!level.m_46749_(at)) continue;
                if (standable(level, at)) { out.add(at); break; }
            }
        }
        return out;
    }

    /**
     * Needs both the spot and the block above it to pass the shape test, and the block below to
     * pass the check against its upward face.
     */
    private static boolean standable(ServerLevel level, BlockPos at) {
        if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) return false;
        BlockPos up = at.m_7494_();
        if (!level.m_8055_(up).m_60812_(level, up).m_83281_()) return false;
        BlockPos down = at.m_7495_();
        return level.m_8055_(down).m_60783_(level, down, Direction.UP);
    }

    /**
     * Inner radius is at least SPAWN_RING_MIN and grows with footprint; the ring is as wide as
     * SPAWN_RING_MAX - SPAWN_RING_MIN. If those were 8 and 16, footprint 20 gives distances
     * 12..20.
     */
    private static BlockPos ringSpot(ServerLevel level, Camp c) {
        for (int attempt = 0; attempt < 12; attempt++) {
            int inner = Math.max(CampConfig.SPAWN_RING_MIN, c.footprint / 2 + 2);
            int outer = inner + (CampConfig.SPAWN_RING_MAX - CampConfig.SPAWN_RING_MIN);
            double a = Math.random() * Math.PI * 2;
            int d = inner + (int) (Math.random() * (outer - inner + 1));
            int x = c.x + (int) (Math.cos(a) * d), z = c.z + (int) (Math.sin(a) * d);
            BlockPos probe = new BlockPos(x, c.y, z);
            if (!level.m_46749_(probe)) continue;
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            // Rejects surface heights at most one above level.m_141937_() and those more than 8
            // from camp y; 12 misses return null.
            if (y <= level.m_141937_() + 1 || Math.abs(y - c.y) > 8) continue;
            return new BlockPos(x, y, z);
        }
        return null;
    }
}
