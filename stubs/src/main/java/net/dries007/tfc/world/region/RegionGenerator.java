// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.region.RegionGenerator (only what Draroza calls).
package net.dries007.tfc.world.region;

/**
 * Builds TFC's world map, point by grid point, on demand. The map is not modelled: the calls are
 * accepted.
 */
public class RegionGenerator {

    /** Builds the partition point at grid (x, z) if not built yet. */
    public synchronized void getOrCreatePartitionPoint(int gridX, int gridZ) {
    }

    /** Builds the region point at grid (x, z) if not built yet. */
    public synchronized void getOrCreateRegionPoint(int gridX, int gridZ) {
    }
}
