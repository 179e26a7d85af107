// Stand-in for Chisels & Bits: mod.chiselsandbits.api.permissions.IPermissionChecker (only what Draroza calls).
package mod.chiselsandbits.api.permissions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Another mod's say on whether a player may change an area with the mod's tools. */
public interface IPermissionChecker {

    boolean isAllowed(Player player, Area area);

    /** The blocks a change touches: from one corner block to the other, in a level. */
    final class Area {
        private final Level world;
        private final BlockPos start;
        private final BlockPos end;

        public Area(Level world, BlockPos start, BlockPos end) {
            this.world = world;
            this.start = start;
            this.end = end;
        }

        public Level getWorld() {
            return world;
        }

        public BlockPos getInWorldStartBlockPoint() {
            return start;
        }

        public BlockPos getInWorldEndBlockPoint() {
            return end;
        }
    }
}
