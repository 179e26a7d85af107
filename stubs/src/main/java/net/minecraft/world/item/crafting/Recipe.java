// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Recipe (only what Draroza calls).
package net.minecraft.world.item.crafting;

public interface Recipe<C extends net.minecraft.world.Container> {
}
