// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.BaseRailBlock (only what Draroza calls).
package net.minecraft.world.level.block;

public class BaseRailBlock extends Block {
}
