// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.region.RegionGenerator (only what Draroza calls).
package net.dries007.tfc.world.region;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds TFC's world map, point by grid point, on demand; a point once built is kept. The map's
 * contents are not modelled, only which points are built.
 */
public class RegionGenerator {

    private final Set<Long> partitionPoints = new HashSet<>();
    private final Set<Long> regionPoints = new HashSet<>();

    /** Builds the partition point at grid (x, z) if not built yet. */
    public synchronized void getOrCreatePartitionPoint(int gridX, int gridZ) {
        partitionPoints.add(key(gridX, gridZ));
    }

    /** Builds the region point at grid (x, z) if not built yet. */
    public synchronized void getOrCreateRegionPoint(int gridX, int gridZ) {
        regionPoints.add(key(gridX, gridZ));
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
