// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Biome (only what Draroza calls).
package net.minecraft.world.level.biome;

public class Biome {
}
