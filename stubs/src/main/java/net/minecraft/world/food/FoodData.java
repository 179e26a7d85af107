// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodData (only what Draroza calls).
package net.minecraft.world.food;

/** A player's hunger: the food level, 0 to 20, full at the start. */
public class FoodData {
    private int foodLevel = 20;

    public int m_38702_() {
        return foodLevel;
    }
}
