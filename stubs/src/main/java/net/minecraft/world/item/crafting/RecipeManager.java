// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeManager (only what Draroza calls).
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The loaded recipes, by id, in load order, read from the data packs' recipe files. */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    /** A crafting table's recipe read from a data pack: shaped (its pattern's slots, row by row) or shapeless. */
    private record Read(ResourceLocation id, ItemStack result, NonNullList<Ingredient> slots) implements Recipe<net.minecraft.world.Container> {
        public ResourceLocation m_6423_() { return id; }
        public ItemStack m_8043_(RegistryAccess registries) { return result; }
        public NonNullList<Ingredient> m_7527_() { return slots; }
    }

    /**
     * Reads every data/NAMESPACE/recipes/PATH.json of the packs' data folders (a later pack's file outranks an
     * earlier one's at the same id NAMESPACE:PATH) and makes them the whole set. A file that is no crafting
     * recipe, or cannot be read, is logged and left out, as the game does.
     */
    public void load(List<Path> dataFolders) {
        Map<ResourceLocation, Path> files = new LinkedHashMap<>();
        for (Path data : dataFolders) {
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> all = Files.walk(data)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    String[] rel = data.relativize(p).toString().replace('\\', '/').split("/", 3);
                    if (rel.length == 3 && rel[1].equals("recipes") && rel[2].endsWith(".json")) {
                        files.put(new ResourceLocation(rel[0], rel[2].substring(0, rel[2].length() - 5)), p);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Couldn't read the recipes of {}", data, e);
            }
        }
        List<Recipe<?>> read = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Path> f : files.entrySet()) {
            try (Reader in = Files.newBufferedReader(f.getValue())) {
                read.add(read(f.getKey(), JsonParser.parseReader(in).getAsJsonObject()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", f.getKey(), e);
            }
        }
        m_44024_(read);
    }

    private static Recipe<?> read(ResourceLocation id, JsonObject json) {
        String type = json.get("type").getAsString();
        NonNullList<Ingredient> slots = NonNullList.create();
        if (type.equals("minecraft:crafting_shaped")) {
            JsonObject key = json.getAsJsonObject("key");
            for (JsonElement row : json.getAsJsonArray("pattern")) {
                for (char c : row.getAsString().toCharArray()) {
                    slots.add(c == ' ' ? Ingredient.f_43901_ : ingredient(key.get(String.valueOf(c))));
                }
            }
        } else if (type.equals("minecraft:crafting_shapeless")) {
            for (JsonElement e : json.getAsJsonArray("ingredients")) slots.add(ingredient(e));
        } else {
            throw new IllegalArgumentException("Invalid or unsupported recipe type '" + type + "'");
        }
        JsonObject result = json.getAsJsonObject("result");
        return new Read(id, new ItemStack(item(result.get("item").getAsString()),
                result.has("count") ? result.get("count").getAsInt() : 1), slots);
    }

    /** {"item": ID}, {"tag": ID} or an array of items. */
    private static Ingredient ingredient(JsonElement e) {
        if (e.isJsonArray()) {
            List<Item> items = new ArrayList<>();
            for (JsonElement one : e.getAsJsonArray()) items.add(item(one.getAsJsonObject().get("item").getAsString()));
            return Ingredient.m_43929_(items.toArray(Item[]::new));
        }
        JsonObject o = e.getAsJsonObject();
        return o.has("tag") ? Ingredient.m_204132_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(o.get("tag").getAsString())))
                : Ingredient.m_43929_(item(o.get("item").getAsString()));
    }

    /** The item of that id; one no stand-in registers is a block's item, or a plain item standing for another mod's (as give's). */
    private static Item item(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        if (BuiltInRegistries.f_257033_.containsKey(rl)) return BuiltInRegistries.f_257033_.m_7745_(rl);
        return Registry.register(BuiltInRegistries.f_257033_, rl, BuiltInRegistries.f_256975_.containsKey(rl)
                ? new BlockItem(BuiltInRegistries.f_256975_.m_7745_(rl), new Item.Properties()) : new Item(new Item.Properties()));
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
