// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeType (only what Draroza calls).
package net.minecraft.world.item.crafting;

public class RecipeType<T extends Recipe<?>> {
}
