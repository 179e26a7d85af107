// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.SlabType (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
