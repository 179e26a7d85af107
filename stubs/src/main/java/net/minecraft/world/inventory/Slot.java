// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.Slot (what a menu's slots do).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a slot of a container, drawn at x, y (GUI pixels from the panel's corner, 16 square). */
public class Slot {
    private final int slot;
    /** container */
    public final Container f_40218_;
    /** index: the slot's place in the menu. */
    public int f_40219_;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getItem */
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    /** hasItem */
    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    /** set */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        f_40218_.m_6596_();
    }

    /** mayPlace: as the container allows. */
    public boolean m_5857_(ItemStack stack) {
        return f_40218_.m_7013_(slot, stack);
    }

    /** getMaxStackSize: of this slot for that stack. */
    public int m_5866_(ItemStack stack) {
        return Math.min(64, stack.m_41741_());
    }

    /** getContainerSlot */
    public int m_150661_() {
        return slot;
    }

    /** mayPickup */
    public boolean m_8010_(Player player) {
        return true;
    }

    /** setChanged */
    public void m_6654_() {
        f_40218_.m_6596_();
    }
}
