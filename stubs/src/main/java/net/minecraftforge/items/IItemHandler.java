// Stand-in for Forge 1.20.1: net.minecraftforge.items.IItemHandler (only what Draroza calls).
package net.minecraftforge.items;

public interface IItemHandler {
}
