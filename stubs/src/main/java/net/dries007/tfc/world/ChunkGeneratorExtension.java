// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.ChunkGeneratorExtension (only what Draroza calls).
package net.dries007.tfc.world;

import net.dries007.tfc.world.chunkdata.ChunkDataProvider;

/** TFC's side of a chunk generator. */
public interface ChunkGeneratorExtension {

    ChunkDataProvider chunkDataProvider();
}
