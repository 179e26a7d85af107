// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.AbstractContainerMenu (only what Draroza calls).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
