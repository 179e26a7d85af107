// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.LevelChunk (only what Draroza calls).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded chunk: a view on its level's blocks within chunk (x, z). */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    @Override
    public int m_5885_(Heightmap.Types type, int localX, int localZ) {
        return level.m_6924_(type, (chunkX << 4) + (localX & 15), (chunkZ << 4) + (localZ & 15)) - 1;
    }
}
