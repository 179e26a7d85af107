// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.ItemEntity (only what Draroza calls).
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
