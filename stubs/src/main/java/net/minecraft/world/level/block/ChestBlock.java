// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.ChestBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A chest: faces a horizontal direction and is single or one half (left/right) of a double chest; it holds items. */
public class ChestBlock extends Block {
    public static final DirectionProperty f_51478_ = DirectionProperty.m_156949_("facing",
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(f_51478_, Direction.NORTH);
        addProperty(f_51479_, ChestType.SINGLE);
    }

    /** newBlockEntity: a placed chest holds its items. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** use: the chest opens its container menu to the player. */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof ChestBlockEntity chest) player.m_5893_(chest);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /**
     * getStateForPlacement: the chest faces the player; unless he crouches, it joins a single chest facing the same
     * way beside it (on its right, as seen facing its front, it is the left half; else on its left, the right half).
     */
    @Override
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        ChestType type = ChestType.SINGLE;
        if (!context.m_7078_()) {
            if (singleFacing(context, facing.m_122427_()) == facing) type = ChestType.LEFT;
            else if (singleFacing(context, facing.m_122428_()) == facing) type = ChestType.RIGHT;
        }
        return m_49966_().m_61124_(f_51478_, facing).m_61124_(f_51479_, type);
    }

    /** Which way the single chest beside the placed one on that side faces, or null when there is none. */
    private Direction singleFacing(net.minecraft.world.item.context.BlockPlaceContext context, Direction side) {
        BlockState beside = context.m_43725_().m_8055_(context.m_8083_().m_121945_(side));
        return beside.m_60713_(this) && beside.m_61143_(f_51479_) == ChestType.SINGLE ? beside.m_61143_(f_51478_) : null;
    }

    /**
     * updateShape: a single chest becomes the other half of a chest beside it facing the same way whose other half
     * is on its side; a half whose other half is no longer there is single again.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (direction.m_122430_() != 0) return state;
        ChestType type = state.m_61143_(f_51479_);
        if (neighbour.m_60713_(this) && neighbour.m_61143_(f_51479_) != ChestType.SINGLE
                && neighbour.m_61143_(f_51478_) == state.m_61143_(f_51478_) && m_51584_(neighbour) == direction.m_122424_()) {
            return type == ChestType.SINGLE ? state.m_61124_(f_51479_, neighbour.m_61143_(f_51479_).m_35561_()) : state;
        }
        return type != ChestType.SINGLE && m_51584_(state) == direction ? state.m_61124_(f_51479_, ChestType.SINGLE) : state;
    }

    /** The direction from this half of a double chest to the other half. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }
}
