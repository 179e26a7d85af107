// Stand-in for Chisels & Bits: mod.chiselsandbits.change.changes.BitChange (what Draroza's mixin reaches).
package mod.chiselsandbits.change.changes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import mod.chiselsandbits.block.ChiseledBlockEntity;

/**
 * One chiseling of a block, kept in a player's history as its data ("Pos", "Material", "Before" and "After" bits)
 * and read from it when first needed. It undoes while the block still has the bits it left.
 */
public class BitChange {
    private final CompoundTag data;
    private BlockPos blockPos;
    private ResourceLocation material;
    private int before;
    private int after;

    public BitChange(CompoundTag data) {
        this.data = data;
    }

    public static BitChange of(BlockPos pos, ResourceLocation material, int before, int after) {
        CompoundTag data = new CompoundTag();
        data.m_128356_("Pos", pos.m_121878_());
        data.m_128359_("Material", material.toString());
        data.m_128405_("Before", before);
        data.m_128405_("After", after);
        return new BitChange(data);
    }

    private void load() {
        if (blockPos != null) return;
        blockPos = BlockPos.m_122022_(data.m_128454_("Pos"));
        material = new ResourceLocation(data.m_128461_("Material"));
        before = data.m_128451_("Before");
        after = data.m_128451_("After");
    }

    public boolean canUndo(Player player) {
        load();
        return ChiseledBlockEntity.bitsAt(player.m_9236_(), blockPos, material) == after;
    }

    public boolean canRedo(Player player) {
        load();
        return ChiseledBlockEntity.bitsAt(player.m_9236_(), blockPos, material) == before;
    }

    /** Puts the bits back as they were before the change. */
    public void undo(Player player) {
        load();
        ChiseledBlockEntity.set(player.m_9236_(), blockPos, material, before);
    }
}
