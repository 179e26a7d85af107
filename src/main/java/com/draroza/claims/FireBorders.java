package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.war.Wars;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Keeps fire from spreading into another realm's claimed chunk unless that
 * realm is at war. The burning block being ticked is remembered as the
 * source, and spread close to it is checked against the chunk borders.
 */
public final class FireBorders {

    private FireBorders() {}

    private static BlockPos source;
    private static Level sourceLevel;

    /** A block is about to tick — it is the flame we are following. */
    public static void ticking(Level level, BlockPos pos) {
        source = pos.m_7949_();
        sourceLevel = level;
    }

    public static void done() { source = null; sourceLevel = null; }

    /** May the flame cross from one chunk into another? Within its own chunk
     *  always; into another only if that is unclaimed, owned by the same realm
     *  as the source chunk, or its owner is in an active war. */
    public static boolean mayCross(Level level, BlockPos from, BlockPos to) {
        // Levels other than a ServerLevel are never restricted.
        if (!(level instanceof ServerLevel sl)) return true;
        int fx = from.m_123341_() >> 4, fz = from.m_123343_() >> 4;
        int tx = to.m_123341_() >> 4, tz = to.m_123343_() >> 4;
        if (fx == tx && fz == tz) return true;

        var st = RealmState.get(sl.m_7654_());
        String dim = sl.m_46472_().m_135782_().toString();
        String into = RealmClaims.ownerId(st, dim, tx, tz);
        if (into == null) return true;                     // wilderness burns freely
        // The target chunk has the same owner as the source chunk.
        if (into.equals(RealmClaims.ownerId(st, dim, fx, fz))) return true;
        // Any active war of the target realm opens it, not only a war with the source chunk's
        // owner.
        return Wars.isRealmInActiveWar(st, into);
    }

    /** May fire reach {@code to}? Checked only while a source in the same
     *  level is being ticked and {@code to} lies close to it; anything else
     *  spreads as it would without us. */
    public static boolean mayReach(Level level, BlockPos to) {
        BlockPos from = source;
        // With no source, or a source in another level, fire spreads unchecked.
        if (from == null || sourceLevel != level) return true;
        // Only spread within a few blocks of the source is judged.
        if (Math.abs(from.m_123341_() - to.m_123341_()) > 2
                || Math.abs(from.m_123343_() - to.m_123343_()) > 2
                || Math.abs(from.m_123342_() - to.m_123342_()) > 5) return true;
        // Reached only for spread within 2 blocks horizontally and 5 vertically of the source.
        return mayCross(level, from, to);
    }
}
