// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BlockEntityType (only what Draroza calls).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
