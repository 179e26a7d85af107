// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.BlockGetter (only what Draroza calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);
}
