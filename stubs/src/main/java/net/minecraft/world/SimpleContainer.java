// Stand-in for Minecraft 1.20.1: net.minecraft.world.SimpleContainer (only what Draroza calls).
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A fixed number of slots, each holding a stack (ItemStack.EMPTY when free). */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
        // A slot holds at most 64, as Minecraft's containers do.
        if (!items[slot].m_41619_() && items[slot].m_41613_() > 64) {
            items[slot].m_41764_(64);
        }
        m_6596_();
    }

    /** setChanged: a stand-in container has no listeners to tell. */
    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    /**
     * addItem: tops up stacks of the same item and tags first, then fills free slots; returns what did
     * not fit (EMPTY when all of it went in). The given stack is not changed.
     */
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack left = stack.m_41777_();
        for (int i = 0; i < items.length && !left.m_41619_(); i++) {
            ItemStack here = items[i];
            if (!here.m_41619_() && ItemStack.m_150942_(here, left)) {
                int move = Math.min(left.m_41613_(), here.m_41741_() - here.m_41613_());
                if (move > 0) {
                    here.m_41769_(move);
                    left.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < items.length && !left.m_41619_(); i++) {
            if (items[i].m_41619_()) {
                items[i] = left.m_41620_(Math.min(left.m_41613_(), left.m_41741_()));
            }
        }
        if (left.m_41613_() != stack.m_41613_()) {
            m_6596_();
        }
        return left.m_41619_() ? ItemStack.f_41583_ : left;
    }
}
