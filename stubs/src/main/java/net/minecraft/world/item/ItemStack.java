// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ItemStack (only what Draroza calls).
package net.minecraft.world.item;

public class ItemStack {
}
