// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.FallingBlockEntity (only what Draroza calls).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A falling block (sand, gravel...): the block state it carries. */
public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    private BlockState blockState;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
        this.bbWidth = 0.98F;
        this.bbHeight = 0.98F;
    }

    public FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.f_20450_, level);
        m_6034_(x, y, z);
        this.blockState = state;
    }

    public BlockState m_31980_() {
        return blockState;
    }
}
