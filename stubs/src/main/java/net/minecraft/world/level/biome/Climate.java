// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Climate (only what Draroza calls).
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples climate at a position; the flat stand-in world has one climate, so it holds nothing. */
    public static class Sampler {
    }
}
