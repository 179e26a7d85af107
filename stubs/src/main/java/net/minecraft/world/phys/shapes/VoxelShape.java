// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.VoxelShape (only what Draroza calls).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
