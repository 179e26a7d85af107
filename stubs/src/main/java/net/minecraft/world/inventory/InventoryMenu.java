// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.InventoryMenu (only what Draroza calls).
package net.minecraft.world.inventory;

/** A player's own inventory screen. */
public class InventoryMenu extends AbstractContainerMenu {
}
