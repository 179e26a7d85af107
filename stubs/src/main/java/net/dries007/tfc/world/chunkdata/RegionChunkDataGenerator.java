// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.chunkdata.RegionChunkDataGenerator (only what Draroza calls).
package net.dries007.tfc.world.chunkdata;

public class RegionChunkDataGenerator {
}
