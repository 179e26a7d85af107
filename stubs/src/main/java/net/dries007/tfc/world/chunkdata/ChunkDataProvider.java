// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.chunkdata.ChunkDataProvider (only what Draroza calls).
package net.dries007.tfc.world.chunkdata;

/** Hands out TFC's per-chunk data, made by its generator. */
public class ChunkDataProvider {

    private final ChunkDataGenerator generator;

    public ChunkDataProvider(ChunkDataGenerator generator) {
        this.generator = generator;
    }

    public ChunkDataGenerator generator() {
        return generator;
    }
}
