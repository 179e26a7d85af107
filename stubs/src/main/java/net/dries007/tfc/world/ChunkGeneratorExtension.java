// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.ChunkGeneratorExtension (only what Draroza calls).
package net.dries007.tfc.world;

public interface ChunkGeneratorExtension {
}
