// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerChunkCache (only what Draroza calls).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A level's chunks. Every chunk counts as loaded; a LevelChunk view is made the first time a chunk is asked for
 * and counted in {@link #m_8482_()}.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public synchronized LevelChunk m_7131_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(level, chunkX, chunkZ));
    }

    public boolean m_5563_(int chunkX, int chunkZ) {
        return true;
    }

    public synchronized int m_8482_() {
        return chunks.size();
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public ChunkGenerator getGenerator() {
        return m_8481_();
    }

    public RandomState m_214994_() {
        return randomState;
    }

    public RandomState randomState() {
        return m_214994_();
    }
}
