// Stand-in for Portcullises: its wooden portcullis blocks, closed and open (a player's use runs the block's right-click procedure).
package net.autumnly.portcullises.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A wooden portcullis block; used by a player, it runs its right-click procedure at its position. */
public class WoodenPortcullisBlock extends Block {
    /** A right-click procedure: execute(world, x, y, z). */
    public interface Procedure {
        void execute(LevelAccessor world, double x, double y, double z);
    }

    private final Procedure onRightClick;

    public WoodenPortcullisBlock(Properties properties, Procedure onRightClick) {
        super(properties);
        this.onRightClick = onRightClick;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        onRightClick.execute(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return InteractionResult.SUCCESS;
    }
}
