// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.Heightmap (only what Draroza calls).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** Which blocks a heightmap counts as the surface. */
    public enum Types {
        /**
         * Only four of Minecraft's six types are defined here; OCEAN_FLOOR_WG and OCEAN_FLOOR are
         * absent.
         */
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || !s.m_60819_().m_76178_()) && !isLeaves(s));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public Predicate<BlockState> m_64299_() {
            return counts;
        }
    }

    private static boolean blocksMotion(BlockState s) {
        return s.m_280555_();
    }

    private static boolean isLeaves(BlockState s) {
        return s.m_204336_(BlockTags.f_13035_);
    }
}
