// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkAccess (only what Draroza calls).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16x16 column of a level. */
public abstract class ChunkAccess implements BlockGetter {
    @Override
    public abstract BlockState m_8055_(BlockPos pos);

    /** The y of the highest block the heightmap type counts at a column of this chunk (local x/z, 0-15). */
    public abstract int m_5885_(Heightmap.Types type, int localX, int localZ);
}
