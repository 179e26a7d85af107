// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.dimension.DimensionType (only what Draroza calls).
package net.minecraft.world.level.dimension;

public class DimensionType {
}
