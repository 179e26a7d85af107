package com.draroza.siege;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Where a surveyed wall has fallen: columns whose current top lies well below the top
 * {@link Survey} recorded for them.
 */
public final class Breach {

    /** How far a wall column's top must have dropped below its surveyed top to count as fallen. */
    public static final int DROP = 2;
    /** Fallen columns required before a breach is reported. */
    public static final int COLUMNS = 3;

    private Breach() {}

    /**
     * @return the average position of the fallen wall columns within {@code radius} of
     *         {@code near}, or null if fewer than {@code COLUMNS} have fallen.
     */
    public static BlockPos at(ServerLevel l, Survey.Result r, BlockPos near, int radius) {
        // The sums are long so a wide radius far from the origin cannot overflow. Averages
        // truncate toward zero, so negative coordinates round up, e.g. -7 / 2 = -3.
        int fallen = 0; long sx = 0, sy = 0, sz = 0;
        for (int x = near.m_123341_() - radius; x <= near.m_123341_() + radius; x++)
            for (int z = near.m_123343_() - radius; z <= near.m_123343_() + radius; z++) {
                if (!r.isWall(x, z)) continue;
                int was = r.topAt(x, z);                      // the surveyed (intact) top
                // Columns are tested by chunk (x >> 4, z >> 4); a column failing that test is
                // skipped, counted neither fallen nor intact.
                if (!l.m_7232_(x >> 4, z >> 4)) continue;
                int now = l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // A drop of DROP (2) or more counts: surveyed 70 and now 68 is fallen, 69 is not.
                // The average height uses the current tops.
                if (was - now >= DROP) { fallen++; sx += x; sy += now; sz += z; }
            }
        return fallen < COLUMNS ? null
                : new BlockPos((int) (sx / fallen), (int) (sy / fallen), (int) (sz / fallen));
    }

    /** Check every second point of a route and return the first breach found. */
    public static BlockPos along(ServerLevel l, Survey.Result r, List<BlockPos> walk) {
        // Only even indices are checked, each over a 7 by 7 square (radius 3); a one-point route
        // still gets its check.
        for (int i = 0; i < walk.size(); i += 2) {
            BlockPos b = at(l, r, walk.get(i), 3);
            if (b != null) return b;
        }
        return null;
    }
}
