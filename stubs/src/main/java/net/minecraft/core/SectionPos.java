// Stand-in for Minecraft 1.20.1: net.minecraft.core.SectionPos (only what Draroza calls).
package net.minecraft.core;

public class SectionPos {
    /** The 16-block section (chunk) coordinate holding a block coordinate. */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }
}
