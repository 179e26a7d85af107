// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.AbstractContainerMenu (only what Draroza calls).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An open container screen's server side: its slots (each over a slot of a container: the block's, the entity's or
 * the player's inventory), the stack carried on the mouse, and what a click on a slot does. There is no client to
 * sync slots to here (the host's client screen shows the server's menu).
 */
public abstract class AbstractContainerMenu {
    /** containerId: the id the player's client names this menu by (0 for the player's own inventory). */
    public int f_38840_;
    /** slots */
    public final List<Slot> f_38839_ = new ArrayList<>();
    /** The stack held on the mouse cursor. */
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu() {
    }

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    /** addSlot: the slot takes the next index. */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** stillValid: whether the player may still use this menu (a menu with nothing to guard: always). */
    public boolean m_6875_(Player player) {
        return true;
    }

    /** broadcastChanges: would send changed slots to the viewing client; the stand-in has none to send. */
    public void m_150429_() {
    }

    /**
     * clicked: a click on slot {@code slotId} with {@code button} (0 left, 1 right). A left click picks the slot's stack
     * up, puts the carried stack down, tops a stack of the same item up, or swaps the two; a right click picks half up or
     * puts one down. A shift-click (QUICK_MOVE) moves the slot's stack over to the other part of the menu, as often as
     * some of it still moves. A click outside the slots (a bad id) does nothing.
     */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size() || (button != 0 && button != 1)) return;
        Slot slot = f_38839_.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && slot.m_7993_().m_150930_(moved.m_41720_());
                    moved = m_7648_(player, slotId)) {
            }
            return;
        }
        ItemStack in = slot.m_7993_();
        if (in.m_41619_()) {
            if (carried.m_41619_() || !slot.m_5857_(carried)) return;
            int n = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried));
            slot.m_5852_(carried.m_41620_(n));
        } else if (carried.m_41619_()) {
            if (!slot.m_8010_(player)) return;
            int n = button == 0 ? in.m_41613_() : (in.m_41613_() + 1) / 2;
            carried = in.m_41620_(n);
            slot.m_5852_(in.m_41619_() ? ItemStack.f_41583_ : in);
        } else if (ItemStack.m_150942_(in, carried)) {
            if (!slot.m_5857_(carried)) return;
            int n = Math.min(Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried) - in.m_41613_()), carried.m_41613_());
            if (n <= 0) return;
            in.m_41769_(n);
            carried.m_41774_(n);
            slot.m_5852_(in);
        } else if (slot.m_5857_(carried) && slot.m_8010_(player) && carried.m_41613_() <= slot.m_5866_(carried)) {
            slot.m_5852_(carried);
            carried = in;
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
    }

    /** quickMoveStack: moves what it can of the slot's stack to the other part of the menu; the stack as it was, or EMPTY when none moved. */
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * moveItemStackTo: into slots start..end-1 (from the end when reverse): first onto stacks of the same item, then
     * into free slots. The stack shrinks by what went in; whether any did.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < end - start && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.m_7993_();
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                    int n = Math.min(stack.m_41613_(), slot.m_5866_(stack) - in.m_41613_());
                    if (n > 0) {
                        in.m_41769_(n);
                        stack.m_41774_(n);
                        slot.m_5852_(in);
                        moved = true;
                    }
                } else if (pass == 1 && in.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * The usual quickMoveStack of a menu whose first {@code size} slots are the container's and the rest the player's
     * inventory: from the container into the inventory (hotbar end first), from the inventory into the container.
     */
    protected ItemStack quickMoveBetween(int index, int size) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack was = stack.m_41777_();
        boolean moved = index < size ? m_38903_(stack, size, f_38839_.size(), true) : m_38903_(stack, 0, size, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return was;
    }

    /** removed: the menu closes; a stack still carried goes back into the player's inventory, or falls at his feet. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_() && !player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
        carried = ItemStack.f_41583_;
    }

    /** The player's 36 inventory slots, as every container screen lays them out below the container's, from y. */
    protected void addPlayerInventory(net.minecraft.world.entity.player.Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, 9 + row * 9 + col, x + col * 18, y + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, x + col * 18, y + 58));
    }
}
