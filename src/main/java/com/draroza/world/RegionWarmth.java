package com.draroza.world;

import com.draroza.Draroza;
import com.draroza.map.WorldBorderGuard;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dries007.tfc.world.ChunkGeneratorExtension;
import net.dries007.tfc.world.chunkdata.RegionChunkDataGenerator;
import net.dries007.tfc.world.region.RegionGenerator;
import net.dries007.tfc.world.region.Units;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Builds TFC's region map on a background thread ahead of the chunks that need it, so the
 * server thread does not have to build it inline. A cold hit still works; the server thread
 * then builds that part itself.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RegionWarmth {
    private RegionWarmth() {}

    /** grid points already built for the current region generator, keyed by grid coordinates */
    private static final Set<Long> WARM = ConcurrentHashMap.newKeySet();
    private static final Set<Long> BUILDING = ConcurrentHashMap.newKeySet();
    /** a single low-priority daemon thread does the building */
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Draroza map warm-up");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    private static volatile RegionGenerator owner;
    private static int tick;

    /**
     * True once the map around {@code pos} is built, or when there is nothing to warm (called off
     * the server thread, or a level without TFC regions). Otherwise queues the build of that grid
     * point and its region corners, and returns false.
     */
    public static boolean ready(ServerLevel level, BlockPos pos) {
        if (!level.m_7654_().m_18695_()) return true;
        RegionGenerator rg = regions(level);
        if (rg == null) return true;
        // A new generator makes the old keys meaningless. BUILDING is not cleared, because a task
        // still running for the old generator removes its own key.
        if (rg != owner) {
            WARM.clear();
            owner = rg;
        }
        // Every block in one chunk maps to the same grid point; block x -5 goes to section -1,
        // which is block -16.
        int gx = Units.blockToGrid(SectionPos.m_123171_(pos.m_123341_()) << 4);
        int gz = Units.blockToGrid(SectionPos.m_123171_(pos.m_123343_()) << 4);
        long key = ChunkPos.m_45589_(gx, gz);
        if (WARM.contains(key)) return true;
        // add fails while the point is queued or building, so each point has at most one task at a
        // time. Until it finishes, callers keep getting false.
        if (BUILDING.add(key)) {
            BUILDER.execute(() -> {
                try {
                    rg.getOrCreatePartitionPoint(gx, gz);
                    // The four region points are the corners from (gx, gz) to (gx + 1, gz + 1).
                    rg.getOrCreateRegionPoint(gx, gz);
                    rg.getOrCreateRegionPoint(gx, gz + 1);
                    rg.getOrCreateRegionPoint(gx + 1, gz);
                    rg.getOrCreateRegionPoint(gx + 1, gz + 1);
                } catch (RuntimeException e) {
                    Draroza.LOGGER.warn("[Draroza] building TFC's map near grid {},{} failed; the"
                            + " server thread will build it when asked.", gx, gz, e);
                } finally {
                    // Marked warm even after a failure, so it is not queued again; only recorded
                    // if the generator was not replaced in the meantime.
                    if (owner == rg) WARM.add(key);
                    BUILDING.remove(key);
                }
            });
        }
        return false;
    }

    /** Warms a 3x3 of points 128 blocks apart around the player */
    public static void around(ServerPlayer p) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        BlockPos at = p.m_20183_();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Offsets of -128, 0 and 128 in x and z, from the player's block.
                ready(level, at.m_7918_(dx * 128, 0, dz * 128));
            }
        }
    }

    @Nullable
    private static RegionGenerator regions(ServerLevel level) {
        // Both casts must succeed. Any other generator means there is nothing to warm.
        return level.m_7726_().m_8481_() instanceof ChunkGeneratorExtension ext
                && ext.chunkDataProvider().generator() instanceof RegionChunkDataGenerator rcg
                ? rcg.regionGenerator()
                : null;
    }

    // ---- when to ask -----------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) around(p);
    }

    /**
     * Queues the map for the playable area once the server has started.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().m_129783_();
        // Points 2048 blocks apart over the playable box, with the far edges included.
        int step = 2048;
        int n = 0;
        // x runs -4500, -2452, ... 7788, 9836, and 9836 is clamped to 8300. z runs -17300 ...
        // -9108, -7060, and -7060 is clamped to -8400. That gives 8 x 6 = 48 points.
        for (int x = WorldBorderGuard.MIN_X; x < WorldBorderGuard.MAX_X + step; x += step) {
            for (int z = WorldBorderGuard.MIN_Z; z < WorldBorderGuard.MAX_Z + step; z += step) {
                ready(level, new BlockPos(Math.min(x, WorldBorderGuard.MAX_X), 0, Math.min(z, WorldBorderGuard.MAX_Z)));
                n++;
            }
        }
        // n is counted even when the level has no TFC regions, but it is logged only when there
        // are some.
        if (regions(level) != null) {
            Draroza.LOGGER.info("[Draroza] building TFC's map for the playable area ({} points)"
                    + " in the background.", n);
        }
    }

    /**
     * Every 600 ticks (30 s at 20 TPS), warm the map around every online player.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The increment follows the phase check, so tick advances once per server tick.
        if (event.phase != TickEvent.Phase.END || ++tick % 600 != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) around(p);
    }
}
