// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodData (only what Draroza calls).
package net.minecraft.world.food;

public class FoodData {
}
