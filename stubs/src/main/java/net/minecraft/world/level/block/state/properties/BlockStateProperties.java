// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.BlockStateProperties (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
