package com.draroza.camps;

import com.draroza.Draroza;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The levelling of a build site. The site is flattened to the foundation plane, so the camp reads as
 * laid out upon the land rather than dumped on it.
 *
 * No edit touches a block in the occupied set, and interior fill is recorded in the camp's props.
 */
public final class CampTerrain {
    /**
     * Blocks around the footprint that are levelled to the plane as well, so the camp walks up onto the
     * ground rather than meeting it at a kerb.
     */
    private static final int APRON = 4;

    /** How far above the plane the cutter looks for ground to shave down. */
    private static final int CUT_ABOVE = 6;
    /**
     * How far below the plane the filler reaches for anything worth standing on.
     */
    private static final int MAX_FILL = 12;

    /**
     * How far above the top of the site vegetation is cleared.
     */
    private static final int CLEAR_ABOVE = 16;
    /**
     * How far beyond the footprint vegetation is cleared.
     */
    private static final int CLEAR_MARGIN = APRON;

    private static final String FALLBACK = "tfc:dirt/loam";

    private CampTerrain() {}

    /**
     * Cut the crest of the apron and fill the low ground for the whole footprint plus apron, so the plane
     * the camp is laid upon is level. Returns the number of blocks it edited.
     */
    public static int levelSite(ServerLevel level, Camp c, BlockPos lo, BlockPos hi, Set<Long> occupied) {
        // The plane is one below the site's lowest course. For lo.y = 64 the plane is 63, the
        // cutter clears 69 down to 64, and the filler reaches down to 51.
        int pad = lo.m_123342_() - 1; // the floor the first course rests on
        int cut = 0, filled = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = lo.m_123341_() - APRON; x <= hi.m_123341_() + APRON; x++) {
            for (int z = lo.m_123343_() - APRON; z <= hi.m_123343_() + APRON; z++) {
                boolean inBox = x >= lo.m_123341_() && x <= hi.m_123341_()
                        && z >= lo.m_123343_() && z <= hi.m_123343_();

                // Shave the crest, in the apron only, remembering its top solid block as the surface.
                BlockState surface = null;
                if (!inBox) {
                    // Goes top-down, so the first solid face-up block met is the crest's top, and
                    // that becomes the surface. The plane itself is never cut. Every non-air block
                    // in the range is removed, vegetation included, and counted.
                    for (int y = pad + CUT_ABOVE; y > pad; y--) {
                        m.m_122178_(x, y, z);
                        if (!level.m_46749_(m) || occupied.contains(m.m_121878_())) continue;
                        BlockState st = level.m_8055_(m);
                        if (st.m_60795_()) continue; // already open to the sky here
                        if (surface == null && st.m_60783_(level, m, Direction.UP)
                                && !CampBuilder.isVegetation(st)) {
                            // Keeps the block's default state, not the exact state found.
                            surface = st.m_60734_().m_49966_();
                        }
                        level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                        cut++;
                    }
                }

                // Find the first solid, non-vegetation ground at or below the plane, down to MAX_FILL.
                int gy = Integer.MIN_VALUE;
                // Never below one above the world's minimum height, however low the plane sits.
                int floor = Math.max(level.m_141937_() + 1, pad - MAX_FILL);
                for (int y = pad; y >= floor; y--) {
                    m.m_122178_(x, y, z);
                    // An unloaded block ends the search with no ground found, which fills an
                    // interior well from the floor and leaves an apron column alone.
                    if (!level.m_46749_(m)) break;
                    BlockState st = level.m_8055_(m);
                    if (!st.m_60783_(level, m, Direction.UP) || CampBuilder.isVegetation(st)) continue;
                    gy = y;
                    if (surface == null) surface = st.m_60734_().m_49966_();
                    break;
                }
                int from;
                if (gy != Integer.MIN_VALUE) {
                    if (gy >= pad) continue; // the ground is at or above the plane; nothing to do
                    from = gy + 1;
                } else if (inBox) {
                    from = floor;            // nothing below the plane at all: fill the whole well
                } else {
                    continue;                // a hole out in the apron is left alone
                }
                // Also moves m. The fill loop resets m before every use. A missing ground level
                // (MIN_VALUE) sends subsoilFor straight to its fallback.
                BlockState sub = subsoilFor(level, m, x, gy, z);
                for (int y = from; y <= pad; y++) {
                    m.m_122178_(x, y, z);
                    if (!level.m_46749_(m) || occupied.contains(m.m_121878_())) continue;
                    BlockState cur = level.m_8055_(m);
                    // Fill only over air, replaceable blocks or vegetation.
                    if (!cur.m_60795_() && !cur.m_247087_() && !CampBuilder.isVegetation(cur)) continue;
                    // Only the top layer, at the plane, gets the surface block. Everything beneath
                    // it gets subsoil. With no surface found, subsoil runs to the top.
                    BlockState put = (y == pad && surface != null) ? surface : sub;
                    level.m_7731_(m, put, 2);
                    // Interior fill is recorded in the camp's props; apron fill is not.
                    if (inBox) {
                        ResourceLocation bid = BuiltInRegistries.f_256975_.m_7981_(put.m_60734_());
                        // Each props entry is {packed position, hash of the block id string}.
                        // clearSite reads element 0 to spare these blocks.
                        if (bid != null) c.props.add(new long[]{m.m_121878_(), bid.toString().hashCode()});
                    }
                    filled++;
                }
            }
        }
        if (cut > 0 || filled > 0) {
            Draroza.LOGGER.info("[Draroza] levelled the site of {}: cut {}, filled {}", c.name, cut, filled);
        }
        return cut + filled;
    }

    /**
     * Clear the footprint and its margin of vegetation, from the site floor up to CLEAR_ABOVE over its
     * top. Blocks in the occupied set or in the camp's props are left. Returns the block count.
     */
    public static int clearSite(ServerLevel level, Camp c, BlockPos lo, BlockPos hi, Set<Long> occupied) {
        // A copy, so the caller's occupied set is not grown by the props positions.
        Set<Long> mine = new HashSet<>(occupied);
        for (long[] p : c.props) mine.add(p[0]);
        int cleared = 0;
        // Capped one below the world's maximum height.
        int top = Math.min(level.m_151558_() - 1, hi.m_123342_() + CLEAR_ABOVE);
        // Starts at lo.y, one above the plane, so the levelled plane itself is never cleared.
        int floor = Math.max(level.m_141937_() + 1, lo.m_123342_());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = lo.m_123341_() - CLEAR_MARGIN; x <= hi.m_123341_() + CLEAR_MARGIN; x++) {
            for (int z = lo.m_123343_() - CLEAR_MARGIN; z <= hi.m_123343_() + CLEAR_MARGIN; z++) {
                for (int y = floor; y <= top; y++) {
                    m.m_122178_(x, y, z);
                    if (!level.m_46749_(m) || mine.contains(m.m_121878_())) continue;
                    BlockState st = level.m_8055_(m);
                    if (st.m_60795_() || !CampBuilder.isVegetation(st)) continue;
                    level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                    cleared++;
                }
            }
        }
        if (cleared > 0) {
            Draroza.LOGGER.info("[Draroza] cleared {} tree block(s) from the site of {}", cleared, c.name);
        }
        return cleared;
    }

    /**
     * What to fill with: the first solid, non-grassy block in the few blocks at and below the ground of
     * this column, failing that the pack's loam, failing that stone.
     */
    private static BlockState subsoilFor(ServerLevel level, BlockPos.MutableBlockPos m,
            int x, int gy, int z) {
        if (gy != Integer.MIN_VALUE) {
            // Looks at the ground block and up to three beneath it, four in all, never below one
            // above the world's minimum.
            int bottom = Math.max(level.m_141937_() + 1, gy - 3);
            for (int y = gy; y >= bottom; y--) {
                m.m_122178_(x, y, z);
                if (!level.m_46749_(m)) break;
                BlockState st = level.m_8055_(m);
                if (st.m_60783_(level, m, Direction.UP) && !isGrassy(st)) {
                    return st.m_60734_().m_49966_();
                }
            }
        }
        Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(FALLBACK));
        // The block registry answers an unknown id with air, so an absent loam block falls through
        // to stone.
        return (b != null && b != Blocks.f_50016_) ? b.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    private static boolean isGrassy(BlockState st) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        // Matches on the path only, so any namespace's "grass" blocks count.
        return id != null && id.m_135815_().contains("grass");
    }
}
