package com.draroza.recipe;

import com.draroza.Draroza;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes recipes by recipe id, by output item id, and bridge-mod recipes that consume
 * metal ingots or nuggets.
 *
 * <p>Applied at {@link ServerStartingEvent} and re-applied on {@link OnDatapackSyncEvent} so
 * {@code /reload} stays correct.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RecipeFilter {

    private RecipeFilter() {}

    private static final String OURS = "draroza";

    /** recipe id patterns to remove */
    private static final List<Pattern> ID_REGEX = List.of(
            // wooden boats
            Pattern.compile("^tfc:crafting/wood/[a-z_]+_boat$"),
            Pattern.compile("^afc:crafting/wood/[a-z_]+_boat$"),
            // vanilla boats/rafts
            Pattern.compile("^minecraft:[a-z_]*(?:boat|raft)$"),
            Pattern.compile("^tfc:crafting/powderkeg(?:_from_barrel)?$"),
            Pattern.compile("^mcw_tfc_aio:.*(?:modern|concrete)")
    );

    private static final Set<String> ID_EXACT = Set.of(
            "cuffed:poster_change",
            "tfc_muskets:gunpowder_pinch",
            "tfc:barrel/olive_oil",
            "tfc_gourmet:crafting/porridge_with_honey",
            "tfc_gourmet:crafting/porridge_with_fruits"
    );

    /** output item id patterns to remove */
    private static final List<Pattern> OUTPUT_REGEX = List.of(
            // epic ores metal tools
            Pattern.compile("epic_knights_ores_and_alloys:(?:tin|copper|bronze|silver|steel)_(?:axe|pickaxe|sword|shovel|hoe)"),
            // magistu: diamond/gold/stone/netherite items
            Pattern.compile("magistuarmory:(?:diamond|gold|stone|netherite)_[a-z_]+")
    );

    private static final Set<String> OUTPUT_EXACT = Set.of(
            "tfc:powderkeg",
            "minecraft:shield",
            // cuffed: reinforced stone blocks
            "cuffed:reinforced_stone", "cuffed:chiseled_reinforced_stone",
            "cuffed:reinforced_smooth_stone", "cuffed:reinforced_stone_slab",
            "cuffed:reinforced_stone_stairs", "cuffed:reinforced_bars",
            "cuffed:reinforced_bars_gap", "cuffed:reinforced_lamp",
            // cuffed: prison furniture and items
            "cuffed:cell_door", "cuffed:bunk", "cuffed:safe", "cuffed:tray",
            "cuffed:toilet", "cuffed:poster", "cuffed:fork", "cuffed:knife",
            "cuffed:bandage", "cuffed:duck_tape", "cuffed:information_booklet",
            "magistuarmory:steel_ingot",
            "epic_knights_ores_and_alloys:steel_ingot",
            "epic_knights_ores_and_alloys:bronze_ingot",
            "minecraft:iron_ingot",
            // TFC: steel-tier anvils and the blast furnace
            "tfc:metal/anvil/steel", "tfc:metal/anvil/black_steel",
            "tfc:metal/anvil/blue_steel", "tfc:metal/anvil/red_steel",
            "tfc:blast_furnace",
            "chiselsandbits_tfc:chisel_head_stone",
            // recruits spawn blocks
            "recruits:recruit_block", "recruits:recruit_shield_block", "recruits:bowman_block",
            "recruits:crossbowman_block", "recruits:horseman_block", "recruits:nomad_block"
    );

    /**
     * Outputs whose recipes are removed unless the recipe is in the Draroza namespace,
     * so our own replacement recipes are kept.
     */
    private static final Set<String> OUTPUT_REPLACE = Set.of(
            "portcullises:wooden_portcullis", "portcullises:copper_portcullis", "portcullises:iron_portcullis", "portcullises:gate_gearbox",
            "cuffed:guillotine",
            "siegemachines:beam", "siegemachines:siege_ladder", "siegemachines:battering_ram",
            "siegemachines:giant_arrow", "siegemachines:ballista", "siegemachines:catapult",
            "siegemachines:turret_base", "siegemachines:barrel", "siegemachines:counterweight",
            "siegemachines:trebuchet", "siegemachines:mortar", "siegemachines:culverin",
            "siegemachines:cannonball", "siegemachines:siege_workbench",
            "minecraft:bamboo_planks", "minecraft:bamboo_block",
            "immersive_melodies:flute", "immersive_melodies:tiny_drum", "immersive_melodies:lute",
            "immersive_melodies:vielle", "immersive_melodies:bagpipe", "immersive_melodies:didgeridoo",
            "immersive_melodies:triangle", "immersive_melodies:handpan", "immersive_melodies:trumpet",
            "immersive_melodies:piano", "immersive_melodies:ender_bass");

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        filter(event.getServer());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        if (event.getPlayer() != null) return; // only on full /reload, not per-player join
        filter(event.getPlayerList().m_7873_());
    }

    /**
     * A null server, possible during sync, is ignored rather than failing the event.
     */
    private static void filter(MinecraftServer server) {
        if (server == null) return;
        RecipeManager recipeManager = server.m_129894_();
        RegistryAccess registryAccess = server.m_206579_();

        List<Recipe<?>> kept = new ArrayList<>();
        int removed = 0;
        for (Recipe<?> recipe : recipeManager.m_44051_()) {
            // Each recipe is judged on its own; no rule depends on which other recipes exist.
            if (shouldRemove(recipe, registryAccess)) {
                removed++;
            } else {
                kept.add(recipe);
            }
        }
        if (removed > 0) {
            // The manager is handed only the kept recipes, and only when at least one was removed,
            // so an unchanged set is never rewritten.
            recipeManager.m_44024_(kept);
            Draroza.LOGGER.info("[Draroza] recipe filter: removed {} recipe(s).", removed);
        }
        // Then the recipes of later ages, and those switched off in the recipe config.
        com.draroza.world.Eras.filter(recipeManager);
    }

    private static boolean shouldRemove(Recipe<?> recipe, RegistryAccess registryAccess) {
        // Recipe-id rules run first because they need no output lookup and cannot throw on dynamic
        // recipes.
        String id = recipe.m_6423_().toString();
        if (ID_EXACT.contains(id)) return true;
        // find() is unanchored: "^mcw_tfc_aio:.*(?:modern|concrete)" has no "$", so any id with
        // that prefix containing "modern" anywhere is removed.
        for (Pattern p : ID_REGEX) if (p.matcher(id).find()) return true;

        // A null output skips every output rule but still reaches the bridge check below.
        String outputName = outputId(recipe, registryAccess);
        if (outputName != null) {
            // The steel-tier outputs are held until the Age of Steel.
            if (OUTPUT_EXACT.contains(outputName)
                    && !(SteelAgeLock.BANNED.contains(outputName) && SteelAgeLock.steelAge())) return true;
            // These patterns lack anchors, so "epic_knights_ores_and_alloys:steel_axe_head" also
            // matches the tool pattern and is removed.
            for (Pattern p : OUTPUT_REGEX) if (p.matcher(outputName).find()) return true;
            // Exempt our own namespace so our replacement is never removed.
            if (OUTPUT_REPLACE.contains(outputName)
                    && !OURS.equals(recipe.m_6423_().m_135827_())) return true;
        }
        // Bridge-mod recipes that consume any bridge metal ingot or nugget are removed.
        if (BRIDGE_MODS.contains(recipe.m_6423_().m_135827_()) && consumesBridgeTag(recipe)) return true;
        return false;
    }

    /** Mods whose recipes consuming bridge metals are removed. */
    private static final Set<String> BRIDGE_MODS = Set.of(
            "epic_knights_ores_and_alloys", "antiquelegacy", "magistuarmory");

    /** Metals whose ingot/nugget tags mark any consumer of them. */
    private static final String[] BRIDGE_METALS = {
            "bronze", "steel", "copper", "silver", "tin", "iron", "gold",
            "bismuth_bronze", "black_bronze", "nickel", "zinc", "lead"
    };

    /**
     * BRIDGE_METALS is declared above this field so the array is set when this initializer runs;
     * moving this line higher would hand the builder a null array.
     */
    private static final List<TagKey<Item>> BRIDGE_TAGS = buildBridgeTags();

    /**
     * Builds two forge tags per metal, ingots and nuggets: 12 metals give 24 tags.
     */
    private static List<TagKey<Item>> buildBridgeTags() {
        List<TagKey<Item>> out = new ArrayList<>();
        for (String metal : BRIDGE_METALS) {
            out.add(TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation("forge", "ingots/" + metal)));
            out.add(TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation("forge", "nuggets/" + metal)));
        }
        return out;
    }

    /** True if any ingredient slot can actually be satisfied by a bridge metal item. */
    private static boolean consumesBridgeTag(Recipe<?> recipe) {
        try {
            for (Ingredient ing : recipe.m_7527_()) {
                if (ing == null || ing.m_43947_()) continue;
                // Only the item stacks the ingredient lists are tested, so a tag ingredient counts
                // only through items that match it at that moment.
                for (ItemStack option : ing.m_43908_()) {
                    for (TagKey<Item> tag : BRIDGE_TAGS) {
                        // Stops at the first match; one bridge item in one slot removes the
                        // recipe.
                        if (option.m_204117_(tag)) return true;
                    }
                }
            }
        } catch (Throwable ignored) {
            // defensive: some synthetic/dynamic recipes throw on access
        }
        // A recipe that throws part way is treated as not consuming bridge metals, so it is kept.
        return false;
    }

    /** Output item id, or null if the recipe produces nothing / is a dynamic recipe we can't read. */
    private static String outputId(Recipe<?> recipe, RegistryAccess registryAccess) {
        try {
            ItemStack out = recipe.m_8043_(registryAccess);
            if (out == null || out.m_41619_()) return null;
            // The id comes from the item registry, so it matches the "namespace:path" strings in
            // the output sets.
            return BuiltInRegistries.f_257033_.m_7981_(out.m_41720_()).toString();
        } catch (Throwable t) {
            return null; // dynamic recipe whose output can't be read
        }
    }
}
