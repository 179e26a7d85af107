/*
 * Checks that choosing an era, and the operator's switch for a single recipe, take recipes out of
 * the server's recipe manager, and that undoing either brings them back.
 */
package com.draroza.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

class ErasTest {

    /** The server's recipe ids among {@code of}. */
    private static Set<String> ids(RecipeManager recipes, Set<String> of) {
        // The TreeSet keeps ids sorted, and retainAll keeps only those in of, so the result is
        // empty when none of them are loaded.
        Set<String> ids = new TreeSet<>();
        for (Recipe<?> r : recipes.m_44051_()) ids.add(r.m_6423_().toString());
        ids.retainAll(of);
        return ids;
    }

    @Test
    void anAgeAndTheRecipeConfigHoldBackTheirRecipesOnReload() {
        try (Started s = Started.server()) {
            // Three test recipes are added, then alice is made operator and reloads so they reach
            // the manager.
            s.recipe("tfc:alloy/bronze", "tfc:metal/ingot/bronze", "tfc:metal/ingot/copper")
                    .recipe("tfc:bloomery/raw_iron_bloom", "tfc:metal/ingot/bronze", "tfc:metal/ingot/copper")
                    .recipe("tfc:crafting/bloomery", "tfc:bloomery", "tfc:metal/ingot/copper")
                    .run("alice op", "alice /reload");
            // recipes is fetched once, so the later checks pass only if the commands change this
            // same manager's contents.
            RecipeManager recipes = s.host().server().m_129894_();
            Set<String> all = Set.of("tfc:alloy/bronze", "tfc:bloomery/raw_iron_bloom", "tfc:crafting/bloomery");
            assertEquals(all, ids(recipes, all));

            // The Bronze Age opens bronze; iron's recipe and the bloomery, by its result, wait.
            s.run("alice /era bronze");
            assertEquals(Set.of("tfc:alloy/bronze"), ids(recipes, all));

            s.run("alice /wsdebug recipes disable tfc:alloy/bronze");
            assertEquals(Set.of(), ids(recipes, all));

            s.run("alice /wsdebug recipes enable tfc:alloy/bronze", "alice /era off");
            assertEquals(all, ids(recipes, all));
        }
    }
}
