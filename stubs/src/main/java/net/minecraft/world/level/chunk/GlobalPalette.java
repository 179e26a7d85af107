// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.GlobalPalette (only what Draroza calls).
package net.minecraft.world.level.chunk;

import java.util.List;

/** The palette holding every value of a global id list, its ids being the list indexes. */
public class GlobalPalette<T> implements Palette<T> {
    private final List<T> byId;

    public GlobalPalette(List<T> byId) {
        this.byId = byId;
    }

    @Override
    public int m_6796_(T value) {
        int id = byId.indexOf(value);
        return id < 0 ? 0 : id;
    }

    @Override
    public T m_5795_(int id) {
        if (id < 0 || id >= byId.size()) throw new MissingPaletteEntryException(id);
        return byId.get(id);
    }

    @Override
    public int m_62680_() {
        return byId.size();
    }
}
