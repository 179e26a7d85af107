// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockBehaviour (only what Draroza calls).
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
}
