// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.SlabBlock (only what Draroza calls).
package net.minecraft.world.level.block;

public class SlabBlock extends Block {
}
