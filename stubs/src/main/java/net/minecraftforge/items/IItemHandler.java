// Stand-in for Forge 1.20.1: net.minecraftforge.items.IItemHandler (only what Draroza calls).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items: what a container exposes through ForgeCapabilities.ITEM_HANDLER. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit; with simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was (or, with simulate, would be) taken out. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
