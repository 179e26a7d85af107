/*
 * Builds a boolean table indexed like a block-state palette, each slot holding the flag the map
 * gives that palette entry. It records the map object and the m_62680_ count it came from, so
 * callers check matches, which compares the map by identity, before copying through copyInto.
 */
package com.draroza.core;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.MissingPaletteEntryException;
import net.minecraft.world.level.chunk.Palette;

public final class GlobalPaletteFlags {
    private final Object map;
    private final int size;
    private final boolean[] values;

    private GlobalPaletteFlags(Object map, int size, boolean[] values) {
        this.map = map;
        this.size = size;
        this.values = values;
    }

    public static GlobalPaletteFlags of(Palette<BlockState> palette,
                                        Object2BooleanOpenHashMap<BlockState> map) {
        int size = palette.m_62680_();
        boolean[] values = new boolean[size];
        int i = 0;
        try {
            for (; i < size; i++) {
                // States missing from the map read as false.
                values[i] = map.getOrDefault(palette.m_5795_(i), false);
            }
        } catch (MissingPaletteEntryException e) {
            // Keep only the entries resolved before the palette ran out.
            boolean[] cut = new boolean[i];
            System.arraycopy(values, 0, cut, 0, i);
            values = cut;
        }
        // size keeps the full palette count even when values was cut short.
        return new GlobalPaletteFlags(map, size, values);
    }

    public boolean matches(Object map, int size) {
        return this.map == map && this.size == size;
    }

    public void copyInto(boolean[] target) {
        // If values was cut to 5 and target has 8 slots, slots 5 to 7 keep their old contents.
        System.arraycopy(values, 0, target, 0, Math.min(values.length, target.length));
    }
}
