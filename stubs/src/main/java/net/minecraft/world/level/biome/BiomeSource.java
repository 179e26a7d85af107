// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.BiomeSource (only what Draroza calls).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome at a position: the flat stand-in world is plains everywhere. */
public class BiomeSource {
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return Biome.PLAINS;
    }
}
