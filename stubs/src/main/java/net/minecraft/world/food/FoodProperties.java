// Stand-in for Minecraft 1.20.1: net.minecraft.world.food.FoodProperties (only what Draroza calls).
package net.minecraft.world.food;

/** What a food gives when eaten: its nutrition, the food-bar points it fills. */
public class FoodProperties {
    private final int nutrition;

    FoodProperties(int nutrition) {
        this.nutrition = nutrition;
    }

    /** getNutrition */
    public int m_38744_() {
        return nutrition;
    }

    public static class Builder {
        private int nutrition;

        /** nutrition */
        public Builder m_38760_(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        /** build */
        public FoodProperties m_38767_() {
            return new FoodProperties(nutrition);
        }
    }
}
