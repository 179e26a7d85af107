// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Rotation (only what Draroza calls).
package net.minecraft.world.level.block;

/** A quarter-turn rotation about the vertical axis. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
