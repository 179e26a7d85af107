package com.draroza.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Non-generating chunk probes: callers can check whether a chunk is resident
 * instead of forcing it to load or generate.
 */
public final class Chunks {

    private Chunks() {}

    /**
     * On a {@link ServerLevel} queried from the server thread, true only when the chunk
     * covering the column {@code (x, z)} is already loaded. In every other case
     * (other accessors, or off the server thread) this returns true.
     */
    public static boolean ready(LevelAccessor level, int x, int z) {
        // Only a ServerLevel queried on the server thread is checked. Any other accessor or thread
        // is reported ready, so true does not prove the chunk is loaded.
        if (level instanceof ServerLevel sl && sl.m_7654_().m_18695_()) {
            // Block x/z become chunk coordinates by floor division by 16, e.g. x = 37 gives 2 and
            // x = -1 gives -1.
            return sl.m_7726_().m_7131_(SectionPos.m_123171_(x), SectionPos.m_123171_(z)) != null;
        }
        return true;
    }

    /** {@link #ready} for a position (x/z). */
    public static boolean ready(LevelAccessor level, BlockPos p) {
        return ready(level, p.m_123341_(), p.m_123343_());
    }

    /**
     * The loaded chunk at {@code p}, or {@code null} when it is not loaded; never
     * forces a load or generation.
     */
    @Nullable
    public static LevelChunk now(ServerLevel level, BlockPos p) {
        return level.m_7726_().m_7131_(SectionPos.m_123171_(p.m_123341_()), SectionPos.m_123171_(p.m_123343_()));
    }

    /**
     * The block state at {@code p}, or {@code null} when its chunk is not loaded —
     * null means "not observable yet", not AIR.
     */
    @Nullable
    public static BlockState stateNow(ServerLevel level, BlockPos p) {
        LevelChunk c = now(level, p);
        // An unloaded chunk gives null, not a default state, so callers can tell "not loaded" from
        // air.
        return c == null ? null : c.m_8055_(p);
    }
}
