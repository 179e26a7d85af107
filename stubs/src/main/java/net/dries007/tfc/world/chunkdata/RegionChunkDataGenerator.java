// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.chunkdata.RegionChunkDataGenerator (only what Draroza calls).
package net.dries007.tfc.world.chunkdata;

import net.dries007.tfc.world.region.RegionGenerator;

/** Chunk data drawn from TFC's world map. */
public class RegionChunkDataGenerator implements ChunkDataGenerator {

    private final RegionGenerator regionGenerator;

    public RegionChunkDataGenerator(RegionGenerator regionGenerator) {
        this.regionGenerator = regionGenerator;
    }

    public RegionGenerator regionGenerator() {
        return regionGenerator;
    }
}
