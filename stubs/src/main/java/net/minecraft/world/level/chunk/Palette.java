// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.Palette (only what Draroza calls).
package net.minecraft.world.level.chunk;

/** Maps values to small ids and back. */
public interface Palette<T> {
    /** The id of a value, adding it when the palette can grow. */
    int m_6796_(T value);

    /** The value of an id; throws {@link MissingPaletteEntryException} for an id it does not hold. */
    T m_5795_(int id);

    int m_62680_();
}
