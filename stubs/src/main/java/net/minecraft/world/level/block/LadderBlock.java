// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.LadderBlock (only what Draroza calls).
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
}
