// Stand-in for Minecraft 1.20.1: net.minecraft.world.ticks.LevelTicks (only what Draroza calls).
package net.minecraft.world.ticks;

public class LevelTicks {
}
