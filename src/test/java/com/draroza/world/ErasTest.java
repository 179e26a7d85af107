package com.draroza.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

class ErasTest {

    /** A data pack's recipe: an id and what it makes. */
    private record Made(ResourceLocation id, String output) implements Recipe<net.minecraft.world.Container> {
        public ResourceLocation m_6423_() {
            return id;
        }

        public ItemStack m_8043_(RegistryAccess registries) {
            return new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation(output)));
        }

        public NonNullList<Ingredient> m_7527_() {
            return NonNullList.create();
        }
    }

    private static Set<String> ids(RecipeManager recipes) {
        Set<String> ids = new TreeSet<>();
        for (Recipe<?> r : recipes.m_44051_()) ids.add(r.m_6423_().toString());
        return ids;
    }

    @Test
    void anAgeAndTheRecipeConfigHoldBackTheirRecipesOnReload() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice give tfc:metal/ingot/bronze", "alice give tfc:bloomery");
            RecipeManager recipes = s.host().server().m_129894_();
            recipes.load(List.of(
                    new Made(new ResourceLocation("tfc:alloy/bronze"), "tfc:metal/ingot/bronze"),
                    new Made(new ResourceLocation("tfc:bloomery/raw_iron_bloom"), "tfc:metal/ingot/bronze"),
                    new Made(new ResourceLocation("tfc:crafting/bloomery"), "tfc:bloomery")));
            Set<String> all = ids(recipes);

            // The Bronze Age opens bronze; iron's recipe and the bloomery, by its result, wait.
            s.run("alice /era bronze");
            assertEquals(Set.of("tfc:alloy/bronze"), ids(recipes));

            s.run("alice /wsdebug recipes disable tfc:alloy/bronze");
            assertEquals(Set.of(), ids(recipes));

            s.run("alice /wsdebug recipes enable tfc:alloy/bronze", "alice /era off");
            assertEquals(all, ids(recipes));
        }
    }
}
