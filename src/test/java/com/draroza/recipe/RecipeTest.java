package com.draroza.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

/** The recipe filter, the ingredient swap (both on start and on /reload) and the steel-age lock. */
class RecipeTest {

    /** A data pack recipe: its id, what it makes, its slots. */
    private record Made(ResourceLocation id, ItemStack out, NonNullList<Ingredient> slots) implements Recipe<Container> {
        public ResourceLocation m_6423_() { return id; }
        public ItemStack m_8043_(RegistryAccess registries) { return out; }
        public NonNullList<Ingredient> m_7527_() { return slots; }
    }

    /** The pack's items, there before the server starts as a mod's items would be. */
    @BeforeAll
    static void items() {
        for (String id : List.of("minecraft:string", "tfc:wool_yarn", "tfc:wood/planks/oak", "siegemachines:ballista"))
            item(id);
    }

    private static Item item(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        if (BuiltInRegistries.f_257033_.m_7804_(rl)) return BuiltInRegistries.f_257033_.m_7745_(rl);
        return Registry.register(BuiltInRegistries.f_257033_, rl, new Item(new Item.Properties()));
    }

    private static Made recipe(String id, String out, Ingredient... slots) {
        NonNullList<Ingredient> list = NonNullList.create();
        list.addAll(List.of(slots));
        return new Made(new ResourceLocation(id), new ItemStack(item(out)), list);
    }

    /** The data packs hold these recipes and the server reloads them, as /reload does. */
    private static void reload(MinecraftServer server, Recipe<?>... recipes) {
        server.m_129894_().load(List.of(recipes));
        server.m_129861_(List.of());
    }

    @Test
    void reloadDropsBannedRecipesButKeepsOurOwnReplacements() {
        try (Started s = Started.server()) {
            MinecraftServer server = s.host().server();
            reload(server,
                    recipe("minecraft:oak_boat", "tfc:wood/planks/oak"),
                    recipe("somemod:shield", "minecraft:shield"),
                    recipe("siegemachines:ballista", "siegemachines:ballista"),
                    recipe("draroza:ballista", "siegemachines:ballista"),
                    recipe("tfc:crafting/planks", "tfc:wood/planks/oak"));
            Set<String> left = new TreeSet<>();
            for (Recipe<?> r : server.m_129894_().m_44051_()) left.add(r.m_6423_().toString());
            assertEquals(Set.of("draroza:ballista", "tfc:crafting/planks"), left);
        }
    }

    @Test
    void aSlotTakingOnlyADeadItemIsSwappedAndAMixedSlotIsLeft() {
        try (Started s = Started.server()) {
            Ingredient dead = Ingredient.m_43929_(item("minecraft:string"));
            Ingredient mixed = Ingredient.m_43929_(item("minecraft:string"), item("tfc:wood/planks/oak"));
            Made bow = recipe("somemod:bow", "tfc:wood/planks/oak", dead, mixed);
            reload(s.host().server(), bow);
            assertEquals(item("tfc:wool_yarn"), bow.slots().get(0).m_43908_()[0].m_41720_());
            assertEquals(mixed, bow.slots().get(1));
        }
    }

    @Test
    void steelAgeItemsAreTakenFromPlayersWithinASecond() {
        try (Started s = Started.server()) {
            s.run("alice give tfc:blast_furnace 3", "alice give tfc:wood/planks/oak 5", "tick 20");
            assertTrue(s.told("alice").contains("Steel-age tech is disabled"));
            var inv = s.host().player("alice").m_150109_();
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
            MinecraftServer server = s.host().server();
            reload(server, recipe("tfc:crafting/blast_furnace", "tfc:blast_furnace"));
            assertTrue(server.m_129894_().m_44051_().isEmpty());
            s.run("alice op", "alice /era steel", "alice give tfc:blast_furnace 3", "tick 20");
            assertEquals(1, server.m_129894_().m_44051_().size());
            assertFalse(s.told("alice").contains("Steel-age tech is disabled"));
            s.run("alice /era off");
        }
    }

    @Test
    void theExportCopiesTheJarsReplacementRecipes() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice /wsdebug recipes export");
            String told = s.told("alice");
            assertTrue(told.contains("Exported 32 recipe file(s)"), told);
        }
    }
}
