// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.MenuAccess (only what Draroza calls).
package net.minecraft.client.gui.screens.inventory;

public interface MenuAccess<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    /** getMenu */
    T m_6262_();
}
