// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.BlockGetter (only what Draroza calls).
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
