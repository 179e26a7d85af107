/*
 * Checks the recipe rules on a started server. Banned recipes are dropped on reload while the
 * mod's own replacements and allowed recipes stay. A slot whose only choice is a banned item is
 * swapped when a world pack is found at start. Steel-age items are taken from players, and the
 * steel era restores their recipes. The export writes the jar's replacement recipe files. Each
 * recipe call takes an id, a result, then one ingredient slot per further argument, with
 * alternatives in a slot separated by |.
 */
package com.draroza.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

/** The recipe filter, the ingredient swap (both on start, with the world's packs, and on /reload) and the steel-age lock. */
class RecipeTest {

    /** The server's recipes by id. */
    private static Map<String, Recipe<?>> recipes(Started s) {
        // Keyed by id string in sorted order; presence checks look recipes up by id.
        Map<String, Recipe<?>> all = new TreeMap<>();
        for (Recipe<?> r : s.host().server().m_129894_().m_44051_()) all.put(r.m_6423_().toString(), r);
        return all;
    }

    @Test
    void reloadDropsBannedRecipesButKeepsOurOwnReplacements() {
        try (Started s = Started.server()) {
            s.recipe("minecraft:oak_boat", "tfc:wood/planks/oak", "tfc:wood/planks/oak")
                    .recipe("somemod:shield", "minecraft:shield", "tfc:wood/planks/oak")
                    .recipe("siegemachines:ballista", "siegemachines:ballista", "tfc:wood/planks/oak")
                    .recipe("tfc:crafting/planks", "tfc:wood/planks/oak", "tfc:wood/log/oak")
                    .run("alice op", "alice /reload");
            assertTrue(s.told("alice").endsWith("Reloading!"));
            Set<String> left = new TreeSet<>(recipes(s).keySet());
            // Narrows the id set to the five of interest, so other recipes on the server do not
            // affect the check.
            left.retainAll(Set.of("minecraft:oak_boat", "somemod:shield", "siegemachines:ballista", "draroza:ballista", "tfc:crafting/planks"));
            // The boat, the foreign shield and the siege mod's ballista are dropped; the draroza
            // ballista and the planks recipe survive.
            assertEquals(Set.of("draroza:ballista", "tfc:crafting/planks"), left);
        }
    }

    @Test
    void aWorldPackFoundAtStartIsOnAndItsSlotTakingOnlyADeadItemIsSwappedButAMixedSlotIsLeft() {
        try (Started s = Started.server()) {
            // restart makes the world pack present when the server starts rather than arriving by
            // /reload.
            s.recipe("somemod:bow", "tfc:wood/planks/oak", "minecraft:string", "minecraft:string|tfc:wood/planks/oak").restart();
            List<Ingredient> slots = recipes(s).get("somemod:bow").m_7527_();
            // The slot offering only string now offers wool yarn instead, while the mixed slot
            // keeps both its choices, string included.
            assertEquals(List.of("tfc:wool_yarn"), items(slots.get(0)));
            assertEquals(List.of("minecraft:string", "tfc:wood/planks/oak"), items(slots.get(1)));
        }
    }

    private static List<String> items(Ingredient slot) {
        // Lists the registry id of each item stack the ingredient matches, in the ingredient's own
        // order.
        return Arrays.stream(slot.m_43908_()).map(i -> BuiltInRegistries.f_257033_.m_7981_(i.m_41720_()).toString()).toList();
    }

    @Test
    void steelAgeItemsAreTakenFromPlayersWithinASecond() {
        try (Started s = Started.server()) {
            // Twenty ticks is one second at the game's rate of 20 ticks per second.
            s.run("alice give tfc:blast_furnace 3", "alice give tfc:wood/planks/oak 5", "tick 20");
            assertTrue(s.told("alice").contains("Steel-age tech is disabled"));
            var inv = s.host().player("alice").m_150109_();
            // Counts are summed over every inventory slot, so the check holds however the stacks
            // are spread.
            int furnaces = 0, planks = 0;
            for (int i = 0; i < inv.m_6643_(); i++) {
                String id = BuiltInRegistries.f_257033_.m_7981_(inv.m_8020_(i).m_41720_()).toString();
                if (id.equals("tfc:blast_furnace")) furnaces += inv.m_8020_(i).m_41613_();
                if (id.equals("tfc:wood/planks/oak")) planks += inv.m_8020_(i).m_41613_();
            }
            assertEquals(0, furnaces);
            assertEquals(5, planks);
        }
    }

    @Test
    void theAgeOfSteelOpensTheSteelCraftsAndLiftsTheLock() {
        try (Started s = Started.server()) {
            // With the steel era off, the blast furnace recipe is filtered out on reload.
            s.recipe("tfc:crafting/blast_furnace", "tfc:blast_furnace", "tfc:wood/planks/oak").run("alice op", "alice /reload");
            assertFalse(recipes(s).containsKey("tfc:crafting/blast_furnace"));
            // /era steel restores the recipe at once, and the held furnaces are no longer taken,
            // so no warning is sent.
            s.run("alice /era steel", "alice give tfc:blast_furnace 3", "tick 20");
            assertTrue(recipes(s).containsKey("tfc:crafting/blast_furnace"));
            assertFalse(s.told("alice").contains("Steel-age tech is disabled"));
            // Switches the era back off before the server closes.
            s.run("alice /era off");
        }
    }

    @Test
    void theExportCopiesTheJarsReplacementRecipes() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice /wsdebug recipes export");
            String told = s.told("alice");
            // The export is expected to write exactly 32 recipe files.
            assertTrue(told.contains("Exported 32 recipe file(s)"), told);
        }
    }
}
