// Stand-in for Chisels & Bits: its chiseled block's block entity, the material and the bits left of it.
package mod.chiselsandbits.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block is 16 x 16 x 16 bits; a chiseled block keeps fewer of its material (saved as "Material" and "Bits"). */
public class ChiseledBlockEntity extends BlockEntity {
    public static final int FULL = 16 * 16 * 16;

    private ResourceLocation material;
    private int bits;

    public ChiseledBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public ResourceLocation material() {
        return material;
    }

    /** The bits of {@code material} at {@code pos}: FULL for a whole block of it, a chiseled block's of it, else 0. */
    public static int bitsAt(Level level, BlockPos pos, ResourceLocation material) {
        if (level.m_7702_(pos) instanceof ChiseledBlockEntity c) return material.equals(c.material) ? c.bits : 0;
        return material.equals(BuiltInRegistries.BLOCK.m_7981_(level.m_8055_(pos).m_60734_())) ? FULL : 0;
    }

    /** Leaves {@code bits} of {@code material} at {@code pos}: the whole block at FULL, air at 0, else a chiseled block. */
    public static void set(Level level, BlockPos pos, ResourceLocation material, int bits) {
        if (bits <= 0 || bits >= FULL) {
            level.m_7731_(pos, (bits <= 0 ? Blocks.f_50016_ : BuiltInRegistries.BLOCK.get(material)).m_49966_(), 3);
            return;
        }
        level.m_7731_(pos, BuiltInRegistries.BLOCK.get(new ResourceLocation("chiselsandbits", "chiseled_block")).m_49966_(), 3);
        if (level.m_7702_(pos) instanceof ChiseledBlockEntity c) {
            c.material = material;
            c.bits = bits;
            c.m_6596_();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (material != null) tag.m_128359_("Material", material.toString());
        tag.m_128405_("Bits", bits);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        material = tag.m_128441_("Material") ? ResourceLocation.m_135820_(tag.m_128461_("Material")) : null;
        bits = tag.m_128451_("Bits");
    }
}
