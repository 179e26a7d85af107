// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockBehaviour (only what Draroza calls).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

/** What a block is like: collision, hardness, sound, map colour, fluid. Set once through {@link Properties}. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** use: what the block does when a player uses it with a hand; most blocks do nothing (PASS). */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** onPlace: called once the block is set where another was; most blocks do nothing. */
    public void m_6807_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState old, boolean moving) {
    }

    /** tick: a tick the block scheduled ({@code ServerLevel.m_186460_}) has come; most blocks schedule none. */
    public void m_213897_(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
    }

    /**
     * updateShape: the state this block takes when the neighbour on that side became {@code neighbour}; most blocks
     * keep theirs.
     */
    public BlockState m_7417_(BlockState state, net.minecraft.core.Direction direction, BlockState neighbour,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighbourPos) {
        return state;
    }

    /** The settings a block is built with (a plain builder). */
    public static class Properties {
        boolean hasCollision = true;
        boolean air;
        boolean replaceable;
        float destroyTime;
        MapColor mapColor = MapColor.NONE;
        SoundType soundType = SoundType.f_56742_;
        Fluid fluid = Fluid.EMPTY;

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public SoundType soundType() {
            return soundType;
        }

        public Fluid fluid() {
            return fluid;
        }

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_60910_() {
            hasCollision = false;
            return this;
        }

        public Properties m_60978_(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** Marks the block as air: no collision, replaceable, no map colour. */
        public Properties air() {
            air = true;
            hasCollision = false;
            replaceable = true;
            return this;
        }
    }
}
