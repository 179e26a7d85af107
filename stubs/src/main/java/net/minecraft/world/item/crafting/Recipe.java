// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Recipe (only what Draroza calls).
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A recipe: its id, its ingredient slots and what it makes. */
public interface Recipe<C extends net.minecraft.world.Container> {
    /** getId */
    ResourceLocation m_6423_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registries);

    /** getIngredients: the slots themselves, so a change to the list changes the recipe. */
    NonNullList<Ingredient> m_7527_();
}
