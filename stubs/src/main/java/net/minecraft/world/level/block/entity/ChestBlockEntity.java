// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.ChestBlockEntity (only what the stand-ins call).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/** A chest's 27 slots: a container, also offered through Forge's item handler capability. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(27);
    private final IItemHandler handler = new IItemHandler() {
        public int getSlots() {
            return items.m_6643_();
        }

        public ItemStack getStackInSlot(int slot) {
            return items.m_8020_(slot);
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack in = items.m_8020_(slot);
            if (stack.m_41619_() || !in.m_41619_() && !ItemStack.m_150942_(in, stack)) return stack;
            int moved = Math.min(stack.m_41741_() - in.m_41613_(), stack.m_41613_());
            if (moved <= 0) return stack;
            if (!simulate) items.m_6836_(slot, stack.m_255036_(in.m_41613_() + moved));
            return stack.m_255036_(stack.m_41613_() - moved);
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack in = items.m_8020_(slot);
            int n = Math.min(amount, in.m_41613_());
            if (!simulate) items.m_6836_(slot, in.m_255036_(in.m_41613_() - n));
            return in.m_255036_(n);
        }
    };

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public int m_6643_() {
        return items.m_6643_();
    }

    public ItemStack m_8020_(int slot) {
        return items.m_8020_(slot);
    }

    public void m_6836_(int slot, ItemStack stack) {
        items.m_6836_(slot, stack);
    }

    public void m_6211_() {
        items.m_6211_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> (T) handler) : LazyOptional.empty();
    }
}
