// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.ChestMenu (what a used chest opens).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The server side of an open chest's screen: the chest's slots, a row of 9 for each 9 it has (from 8, 18 on its
 * panel, 18 pixels apart), then the player's inventory 13 pixels below them and his hotbar 4 below that.
 */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.container = container;
        this.rows = container.m_6643_() / 9;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(container, row * 9 + col, 8 + col * 18, 18 + row * 18));
        }
        if (playerInventory != null) addPlayerInventory(playerInventory, 8, 18 + rows * 18 + 13);
    }

    /** getContainer */
    public Container m_39261_() {
        return container;
    }

    /** getRowCount */
    public int m_39266_() {
        return rows;
    }

    /** stillValid: as the chest allows (within reach). */
    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** quickMoveStack: between the chest and the player's inventory. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return quickMoveBetween(index, rows * 9);
    }
}
