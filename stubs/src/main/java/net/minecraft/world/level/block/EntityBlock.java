// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.EntityBlock (only what Draroza calls).
package net.minecraft.world.level.block;

public interface EntityBlock {
}
