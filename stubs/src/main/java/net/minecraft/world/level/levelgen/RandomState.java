// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.RandomState (only what Draroza calls).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The generator's noise state; here only its climate sampler. */
public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
