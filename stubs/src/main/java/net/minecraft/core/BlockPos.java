// Stand-in for Minecraft 1.20.1: net.minecraft.core.BlockPos (only what Draroza calls).
package net.minecraft.core;

public class BlockPos extends Vec3i {
}
