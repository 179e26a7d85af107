// Stand-in for the Betsy Ross mod: its flag block's block entity, which keeps the flag shown.
package rbasamoyai.betsyross.flags;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The flag a flag block shows (none at first), saved as "FlagId", as a flag block item's BlockEntityTag carries it. */
public class FlagBlockEntity extends BlockEntity {
    private ResourceLocation flag;

    public FlagBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public ResourceLocation getFlag() {
        return flag;
    }

    public void setFlag(ResourceLocation flag) {
        this.flag = flag;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (flag != null) tag.m_128359_("FlagId", flag.toString());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        flag = tag.m_128441_("FlagId") ? ResourceLocation.m_135820_(tag.m_128461_("FlagId")) : null;
    }
}
