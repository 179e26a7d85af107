// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BaseContainerBlockEntity (with Forge's item handler).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/** A container block's 27 slots (a chest's, a barrel's): a Container, offered through Forge's ITEM_HANDLER, saved under "Items" as Minecraft does. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, IItemHandler, net.minecraft.world.MenuProvider {
    /**
     * Every subclass gets 27 slots here; in the game each container keeps its own list, so a
     * hopper has 5.
     */
    private final ItemStack[] items = new ItemStack[27];

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // An out-of-range slot gives the empty stack here, where the game's list throws.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // The game also cuts the count to the stack limit and marks the entity changed; this does
        // neither.
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }

    @Override
    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** stillValid: the block still stands here and the player is within 8 blocks of it. */
    @Override
    public boolean m_6542_(net.minecraft.world.entity.player.Player player) {
        return player.m_9236_().m_7702_(m_58899_()) == this
                && player.m_20275_(m_58899_().m_123341_() + 0.5, m_58899_().m_123342_() + 0.5, m_58899_().m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        @SuppressWarnings("unchecked")
        LazyOptional<T> self = LazyOptional.of(() -> (T) this);
        // The entity itself is offered, even once removed; Forge offers a wrapper, and only before
        // removal.
        return cap == ForgeCapabilities.ITEM_HANDLER ? self : LazyOptional.empty();
    }

    @Override
    public int getSlots() {
        return items.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return m_8020_(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack in = items[slot];
        if (stack.m_41619_() || !in.m_41619_() && !ItemStack.m_150942_(in, stack)) return stack;
        int moved = Math.min(stack.m_41741_() - in.m_41613_(), stack.m_41613_());
        if (moved <= 0) return stack;
        if (!simulate) items[slot] = stack.m_255036_(in.m_41613_() + moved);
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack in = items[slot];
        int n = Math.min(amount, in.m_41613_());
        if (n <= 0) return ItemStack.f_41583_;
        if (!simulate) items[slot] = n == in.m_41613_() ? ItemStack.f_41583_ : in.m_255036_(in.m_41613_() - n);
        return in.m_255036_(n);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag one = items[i].m_41739_(new CompoundTag());
            one.m_128344_("Slot", (byte) i);
            list.add(one);
        }
        tag.m_128365_("Items", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        m_6211_();
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            int slot = one.m_128445_("Slot") & 255;
            if (slot < items.length) items[slot] = ItemStack.m_41712_(one);
        }
    }
}
