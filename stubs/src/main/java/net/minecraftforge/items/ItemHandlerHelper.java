// Stand-in for Forge 1.20.1: net.minecraftforge.items.ItemHandlerHelper (only what Draroza calls).
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
