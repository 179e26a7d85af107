// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BlockEntity (only what Draroza calls).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
