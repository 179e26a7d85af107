// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.AbstractContainerMenu (only what Draroza calls).
package net.minecraft.world.inventory;

/** An open container screen's server side. There is no client to sync slots to here. */
public abstract class AbstractContainerMenu {
    /** The stack held on the mouse cursor. */
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.f_41583_;

    /** getCarried */
    public net.minecraft.world.item.ItemStack m_142621_() {
        return carried;
    }

    /** broadcastChanges: would send changed slots to the viewing client; the stand-in has none to send. */
    public void m_150429_() {
    }
}
