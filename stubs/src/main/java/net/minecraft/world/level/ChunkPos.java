// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ChunkPos (only what Draroza calls).
package net.minecraft.world.level;

public class ChunkPos {
    /** Packs chunk x (low 32 bits) and z (high 32 bits) into a long. */
    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }
}
