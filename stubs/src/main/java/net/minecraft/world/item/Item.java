// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Item (only what Draroza calls).
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
}
