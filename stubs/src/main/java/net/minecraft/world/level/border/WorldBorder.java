// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.border.WorldBorder (only what Draroza calls).
package net.minecraft.world.level.border;

public class WorldBorder {
}
