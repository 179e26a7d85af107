// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockState (only what Draroza calls).
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values. States are interned by their block, so equal states are the same object. */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        super(block, values);
    }

    @Override
    protected BlockState withValues(Map<Property<?>, Comparable<?>> values) {
        return owner.stateFor(values);
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(owner);
    }

    public boolean m_60795_() {
        return owner.isAirBlock();
    }

    public boolean m_247087_() {
        return owner.isReplaceableBlock();
    }

    /** Whether the block is solid: it collides and is no fluid. */
    public boolean m_280555_() {
        return owner.hasCollisionBlock();
    }

    public FluidState m_60819_() {
        return owner.fluidState();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.collisionShape(this);
    }

    /** Whether the collision shape covers the whole given face of the block. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return owner.isFaceSturdy(this, face);
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return owner.isFullCube(this);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.destroyTime();
    }

    public SoundType m_60827_() {
        return owner.soundType();
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.mapColor();
    }

    @Override
    public String toString() {
        return "Block{" + owner.idString() + "}" + (getValues().isEmpty() ? "" : getValues().toString());
    }
}
