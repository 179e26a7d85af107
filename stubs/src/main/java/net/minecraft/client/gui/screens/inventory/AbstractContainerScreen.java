// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (only what Draroza calls).
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen implements net.minecraft.client.gui.screens.inventory.MenuAccess<T> {
}
