// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.chunkdata.ChunkDataGenerator (only what Draroza calls).
package net.dries007.tfc.world.chunkdata;

/** What fills TFC's per-chunk data. */
public interface ChunkDataGenerator {
}
