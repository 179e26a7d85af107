// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.ChestType (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT
}
