// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.piston.PistonStructureResolver (only what Draroza calls).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Works out which blocks an extending piston moves: the line of blocks in front of it, at most 12 (no sticky
 * blocks, so a retracting piston moves nothing); a replaceable block ends the line and is destroyed.
 */
public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = facing;
    }

    /** Fills the push and destroy lists; false when the line is too long or runs out of the world. */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        if (!extending) return true;
        BlockPos at = pistonPos.m_121945_(pushDirection);
        while (true) {
            if (!level.m_46749_(at)) return false;
            BlockState st = level.m_8055_(at);
            if (st.m_60795_()) return true;
            if (st.m_247087_()) {
                toDestroy.add(at);
                return true;
            }
            if (toPush.size() >= MAX_PUSH) return false;
            toPush.add(at);
            at = at.m_121945_(pushDirection);
        }
    }

    public List<BlockPos> m_60436_() {
        return toPush;
    }

    public List<BlockPos> m_60437_() {
        return toDestroy;
    }
}
