// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.ChestMenu (what a used chest opens).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** The server side of an open chest's screen, over the chest's slots. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container) {
        this.container = container;
    }

    /** getContainer */
    public Container m_39261_() {
        return container;
    }
}
