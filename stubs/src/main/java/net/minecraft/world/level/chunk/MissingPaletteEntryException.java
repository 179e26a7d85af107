// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.MissingPaletteEntryException (only what Draroza calls).
package net.minecraft.world.level.chunk;

public class MissingPaletteEntryException extends RuntimeException {
    public MissingPaletteEntryException(int index) {
        super("Missing Palette entry for index " + index + ".");
    }
}
