/*
 * Builds, lazily and once, a ladder of wood blocks in which each block maps to a weaker successor.
 * Logs and wood become their stripped forms, stripped forms become a log fence, planks become a
 * plank fence, and fences end the ladder. Each block on the ladder also carries a softness value.
 * ladder() gathers species per namespace from registry paths under "wood/log/" and adds a rung
 * only where both blocks are registered. Each public query calls ladder() first, so the three
 * shared maps are filled before they are read.
 */
package com.draroza.camps;

import com.draroza.Draroza;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class CampPalisade {
    private CampPalisade() {}

    /**
     * Published by double-checked locking. NEXT is written after SOFTNESS and HASHES, so a thread
     * that reads NEXT as non-null also sees the other two.
     */
    private static volatile Map<Block, Block> NEXT;
    private static volatile Map<Block, Float> SOFTNESS;
    /**
     * Holds hashCode values of "namespace:path" for every ladder block. Only the int is kept, so a
     * hit means the hash equals that of some ladder id.
     */
    private static volatile Set<Integer> HASHES;

    /**
     * Also the softness reported for blocks that are not on the ladder.
     */
    private static final float INTACT = 1.0f;
    private static final float HACKED = 0.66f;
    private static final float SPLINTERED = 0.33f;

    public static boolean isRung(net.minecraft.world.level.block.state.BlockState st) {
        return ladder().containsKey(st.m_60734_());
    }

    public static boolean isRungHash(int h) {
        // Called only for its side effect of building HASHES.
        ladder();
        return HASHES.contains(h);
    }

    /**
     * Returns null both for blocks off the ladder and for bottom rungs, because bottom stores a
     * null successor.
     */
    public static BlockState next(BlockState st) {
        Block to = ladder().get(st.m_60734_());
        return to == null ? null : to.m_152465_(st);
    }

    public static float softness(BlockState st) {
        ladder();
        Float f = SOFTNESS.get(st.m_60734_());
        return f == null ? INTACT : f;
    }

    private static Map<Block, Block> ladder() {
        Map<Block, Block> built = NEXT;
        // Lock-free fast path once the ladder has been built.
        if (built != null) return built;
        synchronized (CampPalisade.class) {
            // Rechecks under the lock so that only one thread builds the maps.
            if (NEXT != null) return NEXT;
            // Identity maps key on the Block instances themselves.
            Map<Block, Block> next = new IdentityHashMap<>();
            Map<Block, Float> soft = new IdentityHashMap<>();
            java.util.Set<Integer> hashes = new HashSet<>();

            Map<String, Set<String>> species = new HashMap<>();
            for (ResourceLocation id : BuiltInRegistries.f_256975_.m_6566_()) {
                String path = id.m_135815_();
                if (!path.startsWith("wood/log/")) continue;
                // A TreeSet gives each namespace a sorted set of species; "mod:wood/log/oak" adds
                // "oak" under "mod".
                species.computeIfAbsent(id.m_135827_(), k -> new TreeSet<>())
                        .add(path.substring("wood/log/".length()));
            }

            int rungs = 0;
            for (Map.Entry<String, Set<String>> e : species.entrySet()) {
                String ns = e.getKey();
                for (String sp : e.getValue()) {
                    // Stripped logs and stripped wood both lead to this fence; species "oak" gives
                    // "wood/planks/oak_log_fence".
                    String fence = "wood/planks/" + sp + "_log_fence";
                    rungs += rung(next, soft, hashes, ns, "wood/log/" + sp, ns, "wood/stripped_log/" + sp, INTACT);
                    rungs += rung(next, soft, hashes, ns, "wood/wood/" + sp, ns, "wood/stripped_wood/" + sp, INTACT);
                    rungs += rung(next, soft, hashes, ns, "wood/stripped_log/" + sp, ns, fence, HACKED);
                    rungs += rung(next, soft, hashes, ns, "wood/stripped_wood/" + sp, ns, fence, HACKED);
                    rungs += rung(next, soft, hashes, ns, "wood/planks/" + sp, ns, "wood/planks/" + sp + "_fence", INTACT);
                    // Fences are bottom rungs: isRung reports them, but next returns null for
                    // them.
                    rungs += bottom(next, soft, hashes, ns, fence, SPLINTERED);
                    rungs += bottom(next, soft, hashes, ns, "wood/planks/" + sp + "_fence", SPLINTERED);
                }
            }

            // NEXT is assigned last so the fast path never returns a half-filled ladder.
            SOFTNESS = soft;
            HASHES = hashes;
            NEXT = next;
            Draroza.LOGGER.info("[Draroza] palisade ladder: {} rung(s) across {} wood namespace(s)",
                    rungs, species.size());
            return next;
        }
    }

    /**
     * Adds a rung only when both ends are registered and returns 1 or 0 for the count. A later
     * rung from the same block overwrites an earlier one.
     */
    private static int rung(Map<Block, Block> next, Map<Block, Float> soft, java.util.Set<Integer> hashes,
                            String fromNs, String fromPath, String toNs, String toPath, float softness) {
        Block from = lookup(fromNs, fromPath), to = lookup(toNs, toPath);
        if (from == null || to == null) return 0;
        next.put(from, to);
        soft.put(from, softness);
        hashes.add((fromNs + ":" + fromPath).hashCode());
        return 1;
    }

    private static int bottom(Map<Block, Block> next, Map<Block, Float> soft, java.util.Set<Integer> hashes,
                              String ns, String path, float softness) {
        Block b = lookup(ns, path);
        if (b == null) return 0;
        // The null value still keeps the key, so containsKey is true for the block.
        next.put(b, null);
        soft.put(b, softness);
        hashes.add((ns + ":" + path).hashCode());
        return 1;
    }

    private static Block lookup(String ns, String path) {
        ResourceLocation id;
        // A namespace or path that the constructor rejects is treated as missing.
        try { id = new ResourceLocation(ns, path); } catch (Throwable t) { return null; }
        if (!BuiltInRegistries.f_256975_.m_7804_(id)) return null;
        return BuiltInRegistries.f_256975_.m_7745_(id);
    }
}
