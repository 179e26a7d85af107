// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.ClickType (the clicks a container screen sends).
package net.minecraft.world.inventory;

/** PICKUP: a plain click (left or right button); QUICK_MOVE: a shift-click. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
