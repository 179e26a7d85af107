/*
 * Checks, charges and describes material bills against a player's inventory. Each bill entry names
 * an item id or a "#"-prefixed item tag. count sums the matching stacks, has compares each sum
 * with the required count, and consume runs has before any take. describe and missing render
 * entries through pretty.
 */
package com.draroza.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Material costs paid from a player's inventory. Entries may be an item id or a tag id prefixed
 * by "#".
 */
public final class ItemCosts {
    private ItemCosts() {}

    /** True if the player carries every listed material. */
    public static boolean has(ServerPlayer player, List<DrarozaConfig.Cost> bill) {
        for (DrarozaConfig.Cost c : bill) {
            // Each entry is checked on its own, and an empty bill passes.
            if (count(player, c.item()) < c.count()) return false;
        }
        return true;
    }

    /** Takes the payment. Returns false, consuming nothing, if any material is short. */
    public static boolean consume(ServerPlayer player, List<DrarozaConfig.Cost> bill) {
        if (!has(player, bill)) return false;
        for (DrarozaConfig.Cost c : bill) take(player, c.item(), c.count());
        return true;
    }

    /** Human-readable list of a bill. */
    public static String describe(List<DrarozaConfig.Cost> bill) {
        StringBuilder sb = new StringBuilder();
        for (DrarozaConfig.Cost c : bill) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(c.count()).append("x ").append(pretty(c.item()));
        }
        return sb.toString();
    }

    /** What the player still has to gather for this bill: only the shortfalls. */
    public static String missing(ServerPlayer player, List<DrarozaConfig.Cost> bill) {
        StringBuilder sb = new StringBuilder();
        for (DrarozaConfig.Cost c : bill) {
            // Needing 5 while holding 2 gives a shortfall of 3, shown as "3x ..."; covered entries
            // are left out entirely.
            int shortfall = c.count() - count(player, c.item());
            if (shortfall <= 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(shortfall).append("x ").append(pretty(c.item()));
        }
        return sb.toString();
    }

    private static int count(ServerPlayer player, String spec) {
        Inventory inv = player.m_150109_();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Stacks for which m_41619_ is true are skipped, and every other matching stack adds
            // its m_41613_ to the total.
            if (!s.m_41619_() && matches(s, spec)) n += s.m_41613_();
        }
        return n;
    }

    private static void take(ServerPlayer player, String spec, int amount) {
        Inventory inv = player.m_150109_();
        int left = amount;
        // Slots are drained in index order, so lower slots are used first, and the loop stops as
        // soon as left reaches zero.
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || !matches(s, spec)) continue;
            int take = Math.min(left, s.m_41613_());
            s.m_41774_(take);
            // A slot that the shrink leaves empty is reset to ItemStack.f_41583_.
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            left -= take;
        }
    }

    private static boolean matches(ItemStack stack, String spec) {
        if (spec.startsWith("#")) {
            // An id that does not parse matches no stack, so its count is 0 and any bill needing
            // it cannot be met.
            ResourceLocation rl = ResourceLocation.m_135820_(spec.substring(1));
            return rl != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, rl));
        }
        ResourceLocation rl = ResourceLocation.m_135820_(spec);
        return rl != null && rl.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }

    /** "tfc:metal/ingot/copper" → "Copper Ingot". */
    private static String pretty(String spec) {
        boolean tag = spec.startsWith("#");
        String s = tag ? spec.substring(1) : spec;
        int c = s.indexOf(':');
        if (c >= 0) s = s.substring(c + 1);
        String[] parts = s.split("/");
        if (tag) {
            // For a tag only the first path segment is kept, so "#forge:ingots/copper" becomes
            // "Ingots".
            s = parts[0];
        } else if (parts.length >= 3 && "metal".equals(parts[0])) {
            s = parts[parts.length - 1] + " " + parts[parts.length - 2];
        } else {
            // Other ids keep their last segment, so "minecraft:oak_log" becomes "Oak Log".
            s = parts[parts.length - 1];
        }
        s = s.replace('_', ' ');
        List<String> words = new ArrayList<>();
        for (String w : s.split(" ")) {
            if (!w.isEmpty()) words.add(Character.toUpperCase(w.charAt(0)) + w.substring(1));
        }
        return String.join(" ", words);
    }

    /** Looks up an item by id; null if the id does not parse. */
    public static Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
    }
}
