package com.draroza.recipe;

import com.draroza.Draroza;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps every recipe and swaps <em>dead ingredients</em> for a live equivalent that
 * <em>actually exists in this pack</em>, instead of removing the recipe.
 *
 * <p>Every replacement is resolved only if it is <em>present in this pack</em>. Anything
 * unresolvable is skipped entirely, so no recipe is edited to point at an item this pack lacks.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class IngredientSwap {

    /**
     * Static-only holder; events reach it through the subscriber annotation, so it is never
     * instantiated.
     */
    private IngredientSwap() {}

    /**
     * dead vanilla item  ->  live replacement (live item id like "tfc:wool_yarn", or a tag "#tfc:barrels").
     * A slot is swapped only if every item it accepts has a resolved swap (see {@link #soleUnobtainable}).
     */
    private static final Map<String, String> SWAPS = new LinkedHashMap<String, String>() {{
        put("minecraft:string",         "tfc:wool_yarn");
        put("minecraft:chest",          "#forge:chests/wooden");
        put("minecraft:barrel",         "#tfc:barrels");
        put("minecraft:bucket",         "tfc:wooden_bucket");
        put("minecraft:iron_ingot",       "tfc:metal/ingot/wrought_iron");
        put("minecraft:gold_ingot",       "tfc:metal/ingot/gold");
        put("minecraft:copper_ingot",     "tfc:metal/ingot/copper");
        put("minecraft:iron_block",       "tfc:metal/block/wrought_iron");
        put("minecraft:gold_block",       "tfc:metal/block/gold");
        put("minecraft:copper_block",     "tfc:metal/block/copper");
        put("minecraft:chain",            "tfc:metal/rod/wrought_iron");
        put("minecraft:iron_bars",        "tfc:metal/rod/wrought_iron");
        put("minecraft:diamond",          "tfc:gem/diamond");
        put("minecraft:emerald",          "tfc:gem/emerald");
        put("minecraft:lapis_lazuli",     "tfc:gem/lapis_lazuli");
        put("minecraft:amethyst_shard",   "tfc:gem/amethyst");
        put("minecraft:brick",            "tfc:brick");
        put("minecraft:flint_and_steel",  "tfc:firestarter");
    }};

    /** Resolved at runtime; built once on first use. */
    private static Map<Item, Ingredient> resolved;
    private static Map<Item, String> replacementName; // for logging

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) { swap(event.getServer()); }

    /** Re-swap on /reload. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Only a sync without a single target player, as on /reload, triggers a swap; per-player
        // join syncs would otherwise re-run it once for each player.
        if (event.getPlayer() != null) return;
        swap(event.getPlayerList().m_7873_());
    }

    private static void swap(MinecraftServer server) {
        if (server == null) return;
        resolve();
        // With no entry resolved, as in a pack lacking every dead item or every replacement, no
        // recipe can match, so the loop is skipped.
        if (resolved.isEmpty()) return;

        int slots = 0, recipes = 0;
        Map<String, Integer> byItem = new HashMap<>();
        for (Recipe<?> recipe : server.m_129894_().m_44051_()) {
            NonNullList<Ingredient> ings;
            try { ings = recipe.m_7527_(); } catch (Throwable t) { continue; } // dynamic recipes: skip, never crash
            if (ings == null || ings.isEmpty()) continue;
            boolean touched = false;
            for (int i = 0; i < ings.size(); i++) {
                Item deadItem = soleUnobtainable(ings.get(i));
                if (deadItem == null) continue;
                try {
                    // The whole slot takes the first dead item's replacement, even when the slot
                    // also accepts other swappable items.
                    ings.set(i, resolved.get(deadItem)); // replace the slot's ingredient
                    slots++; touched = true;
                    // Counts are keyed by the "dead -> live" label, so the log groups slots by
                    // swap rule.
                    byItem.merge(replacementName.get(deadItem), 1, Integer::sum);
                } catch (Throwable ignored) {}
            }
            // A recipe counts once however many of its slots changed.
            if (touched) recipes++;
        }
        if (slots > 0) {
            Draroza.LOGGER.info("[Draroza] TFC ingredient swap: fixed {} slot(s) across {} recipe(s).", slots, recipes);
            byItem.forEach((k, v) -> Draroza.LOGGER.info("[Draroza]   {} x{}", k, v));
        }
    }

    /** Returns the first dead item of this ingredient slot if every item it accepts has a resolved swap,
     *  or null otherwise — an ingredient that also accepts any item without a swap is never swapped. */
    private static Item soleUnobtainable(Ingredient ing) {
        // This is an identity check against the shared empty ingredient; other empty ingredients
        // are caught by the length check below.
        if (ing == null || ing == Ingredient.f_43901_) return null; // empty
        ItemStack[] items;
        try { items = ing.m_43908_(); } catch (Throwable t) { return null; }
        if (items == null || items.length == 0) return null;
        Item first = null;
        for (ItemStack s : items) {
            if (s == null || s.m_41619_()) return null; // empty slot alternative -> optional ingredient, skip
            Item item = s.m_41720_();
            if (!resolved.containsKey(item)) return null; // accepts something we don't know how to swap -> leave it alone
            if (first == null) first = item;
        }
        // Example: a slot accepting string and bucket returns string, so the slot becomes wool
        // yarn; add planks to that slot and it returns null, so nothing changes.
        return first;
    }

    private static void resolve() {
        // The first result is reused by every later swap, including each /reload, so SWAPS edits
        // take effect only after a restart.
        if (resolved != null) return; // resolve once
        resolved = new HashMap<>();
        replacementName = new HashMap<>();
        for (Map.Entry<String, String> e : SWAPS.entrySet()) {
            Item deadItem = item(e.getKey());
            // A dead item missing from the registry gets no entry, so the lookups in the
            // recipe pass only ever see keys put here.
            if (deadItem == null) continue;                       // dead item not in this pack -> nothing to swap
            Ingredient liveIngredient = ingredientFor(e.getValue());
            if (liveIngredient == null) {                         // replacement not present -> skip (never point at a missing item)
                Draroza.LOGGER.warn("[Draroza] ingredient swap skipped ({} -> {}): replacement not present.", e.getKey(), e.getValue());
                continue;
            }
            resolved.put(deadItem, liveIngredient);
            // Both maps are filled together, so any key in resolved also has a label for the log.
            replacementName.put(deadItem, e.getKey() + " -> " + e.getValue());
        }
    }

    /** Resolve an item id to a real Item, or null if its namespace/item isn't in this pack. */
    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // An unparsable id and an id absent from the item registry both count as not present.
        if (rl == null || !BuiltInRegistries.f_257033_.m_7804_(rl)) return null;
        return BuiltInRegistries.f_257033_.m_7745_(rl);
    }

    /** Build a live ingredient from "ns:id" (single item) or "#ns:tag" (tag that has members). */
    private static Ingredient ingredientFor(String spec) {
        if (spec.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(spec.substring(1));
            if (tagId == null) return null;
            TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, tagId);
            // must have at least one member in this pack
            if (BuiltInRegistries.f_257033_.m_203431_(tag).map(hs -> hs.m_203632_() == 0).orElse(true)) return null;
            // Unbound tags and bound tags with zero members returned null above, so this
            // ingredient matches at least one item when it is built.
            return Ingredient.m_204132_(tag);
        }
        Item it = item(spec);
        // A missing replacement item gives null, and resolve then skips the entry instead of
        // building an ingredient for it.
        return it == null ? null : Ingredient.m_43929_(it);
    }
}
