package com.draroza.camps;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Are we inside a built camp? Any failure, including missing camp state, answers false.
 */
public final class CampFireGuard {
    private CampFireGuard() {}

    /** True if {@code pos} lies in a built camp in {@code level}. */
    public static boolean sheltered(Level level, BlockPos pos) {
        try {
            if (level == null || level.m_5776_()) return false; // client side has no camp state
            MinecraftServer server = level.m_7654_();
            if (server == null) return false;
            CampState cs = CampState.get(server);
            if (cs.camps.isEmpty()) return false; // no camps at all
            String dim = level.m_46472_().m_135782_().toString();
            Camp c = CampDefence.at(cs, dim, pos);
            return c != null && c.built;
        } catch (Throwable t) {
            // A failure reads as not sheltered, so callers fall back to behaviour outside a camp.
            return false;
        }
    }
}
