// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkGenerator (only what Draroza calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** The generator of the flat stand-in world: untouched ground everywhere (see {@link Level}), one biome. */
public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    /** The height of the generated (untouched) ground: the y just above its top block, the same for every type. */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return Level.GROUND_TOP + 1;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return m_214096_(x, z, type, level, random);
    }

    public BiomeSource m_62218_() {
        return biomeSource;
    }
}
