// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkAccess (only what Draroza calls).
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
