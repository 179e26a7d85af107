// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.BarrelBlock (a container a stall may stand on).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A barrel: its lid faces any of the six directions (toward the player who set it); it holds 27 slots. */
public class BarrelBlock extends Block {
    public static final DirectionProperty f_49042_ = DirectionProperty.m_156949_("facing", Direction.values());

    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(f_49042_, Direction.NORTH);
    }

    /** getStateForPlacement: the lid faces back at the player, the opposite of the way he looks. */
    @Override
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext context) {
        return m_49966_().m_61124_(f_49042_, context.m_7820_().m_122424_());
    }

    /** newBlockEntity: a placed barrel holds its items. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }

    /** use: the barrel opens its container menu to the player. */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof BarrelBlockEntity barrel) player.m_5893_(barrel);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
