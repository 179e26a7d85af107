// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeManager (only what Draroza calls).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The loaded recipes, by id, in load order. */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();
    /** What the data packs hold: the recipes a (re)load reads. */
    private final List<Recipe<?>> loaded = new ArrayList<>();

    /** Loads the data packs' recipes: they become both what a reload reads and the whole set. */
    public void load(Collection<Recipe<?>> recipes) {
        loaded.clear();
        loaded.addAll(recipes);
        reload();
    }

    /** Reads the data packs' recipes again, undoing what was removed since. */
    public void reload() {
        m_44024_(new ArrayList<>(loaded));
    }

    /** getRecipes: a snapshot of every loaded recipe. */
    public Collection<Recipe<?>> m_44051_() {
        return new ArrayList<>(byId.values());
    }

    /** replaceRecipes: the given recipes become the whole set, keyed by their ids. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        byId.clear();
        for (Recipe<?> recipe : recipes) {
            byId.put(recipe.m_6423_(), recipe);
        }
    }
}
