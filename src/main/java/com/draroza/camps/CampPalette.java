/*
 * Swaps the wood species in every block inside a box for the camp's chosen wood. reclad walks each
 * position between the two corners, and resolve finds a counterpart by locating a whole-segment
 * species name in the block's registry id and substituting the target species. A block changes
 * only when the substituted id names a registered block.
 */
package com.draroza.camps;

import com.draroza.Draroza;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class CampPalette {
    private CampPalette() {}

    /**
     * resolve stops at the first entry with a bounded match, so for an id containing two species,
     * the one listed earlier here is the one swapped.
     */
    private static final String[] SPECIES = {
            "douglas_fir", "white_cedar", "blackwood", "chestnut", "mangrove",
            "rosewood", "sycamore", "sequoia", "acacia", "hickory", "spruce",
            "willow", "aspen", "birch", "kapok", "maple", "palm", "pine", "oak",
            "ash"
    };

    public static int reclad(ServerLevel level, Camp c, BlockPos lo, BlockPos hi) {
        // A null or empty camp wood falls back to "oak".
        String want = (c.wood == null || c.wood.isEmpty()) ? "oak" : c.wood;
        // remap caches resolved blocks per id string for this call only; computeIfAbsent stores
        // nothing for a null result, so ids with no counterpart are resolved again each time they
        // recur.
        Map<String, Block> remap = new HashMap<>(); int changed = 0;
        for (BlockPos p : BlockPos.m_121940_(lo, hi)) {
            if (!level.m_46749_(p)) continue;
            BlockState cur = level.m_8055_(p);
            if (cur.m_60795_()) continue;
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(cur.m_60734_());
            if (id == null) continue;
            String key = id.toString();
            Block to = remap.computeIfAbsent(key, k -> resolve(k, want));
            // Skips ids with no counterpart and blocks already of the target wood, so changed
            // counts only real swaps.
            if (to == null || to == cur.m_60734_()) continue;
            // 2 | 16: send to clients, skip neighbour shape updates
            level.m_7731_(p.m_7949_(), to.m_152465_(cur), 18); changed++;
        }
        if (changed > 0) Draroza.LOGGER.info("[Draroza] re-clad {} in {} -- {} block(s) changed", c.name, want, changed);
        return changed;
    }

    /**
     * Skips the wanted species itself. Example: "mod:wood/planks/birch_fence" with want "spruce"
     * becomes "mod:wood/planks/spruce_fence", returned if registered. Only the first bounded
     * species is tried, and replace swaps every occurrence of it.
     */
    private static Block resolve(String id, String want) {
        for (String sp : SPECIES) {
            if (sp.equals(want)) continue;
            int at = boundedIndexOf(id, sp);
            if (at < 0) continue;
            String swapped = id.replace(sp, want);
            Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(swapped));
            return (b == null || b == Blocks.f_50016_) ? null : b;
        }
        return null;
    }

    /**
     * Returns an index only where needle is a whole segment, with '/', '_', ':' or a string edge
     * on both sides. In "mod:wash_log", "ash" at index 5 follows 'w', so the result is -1.
     */
    private static int boundedIndexOf(String id, String needle) {
        int from = 0;
        while (true) {
            int i = id.indexOf(needle, from); if (i < 0) return -1;
            char before = i == 0 ? '/' : id.charAt(i - 1);
            int end = i + needle.length();
            char after = end >= id.length() ? '/' : id.charAt(end);
            if (isBoundary(before) && isBoundary(after)) return i;
            // Moves one past a rejected hit so that later or overlapping occurrences are still
            // tested.
            from = i + 1;
        }
    }

    private static boolean isBoundary(char ch) { return ch == '/' || ch == '_' || ch == ':'; }
}
