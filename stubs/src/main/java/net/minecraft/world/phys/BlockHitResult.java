// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.BlockHitResult (only what Draroza calls).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** A ray hitting a block, or missing (then the position is the block at the ray's end). */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    /** A hit on the block at {@code blockPos}, or a miss ending in that block. */
    public BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss) {
        super(location);
        this.miss = miss;
        this.blockPos = blockPos;
    }

    public BlockPos m_82425_() {
        return blockPos;
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
