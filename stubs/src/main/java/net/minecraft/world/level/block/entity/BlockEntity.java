// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BlockEntity (only what Draroza calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/**
 * Extra data at a block position: its position and Forge's persistent data. Capabilities come from
 * {@link ICapabilityProvider} (none by default).
 */
public class BlockEntity implements ICapabilityProvider {
    private final BlockPos pos;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.pos = pos.m_7949_();
    }

    public BlockPos m_58899_() {
        return pos;
    }

    public void m_142339_(Level level) {
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Marks the block entity as changed; the level saves every block entity at the world's save anyway. */
    public void m_6596_() {
    }

    /** saveWithoutMetadata: what the world's save keeps of this block entity. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveAdditional: Forge's persistent data (a subclass adds its own). */
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.copy());
    }

    /** load: reads back what saveAdditional wrote. */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").copy();
    }
}
