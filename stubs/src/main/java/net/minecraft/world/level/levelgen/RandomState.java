// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.RandomState (only what Draroza calls).
package net.minecraft.world.level.levelgen;

public class RandomState {
}
