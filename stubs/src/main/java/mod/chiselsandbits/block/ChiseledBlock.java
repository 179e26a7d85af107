// Stand-in for Chisels & Bits: its chiseled block (chiselsandbits:chiseled_block), a block with bits cut away.
package mod.chiselsandbits.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Its block entity keeps what it is made of and the bits left. */
public class ChiseledBlock extends Block {

    public ChiseledBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChiseledBlockEntity(pos, state);
    }
}
