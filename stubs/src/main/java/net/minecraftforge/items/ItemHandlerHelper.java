// Stand-in for Forge 1.20.1: net.minecraftforge.items.ItemHandlerHelper (only what Draroza calls).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /**
     * Inserts the stack into the handler, first into slots that already hold items (where it
     * stacks), then into empty slots. Returns what did not fit.
     */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < inventory.getSlots(); i++) {
                boolean empty = inventory.getStackInSlot(i).m_41619_();
                if (empty != (pass == 1)) continue;
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.m_41619_()) return stack;
            }
        }
        return stack;
    }
}
