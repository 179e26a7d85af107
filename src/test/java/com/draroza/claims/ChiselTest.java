/*
 * Chisels claimed and wild ground as a player would, with the use and undo keys, and reads the
 * resulting block id from the server. Avalon is seated at 0 -12000, and the first test shows its
 * ground ending at x 63 while x 64 is wild. The second test founds the realm after the chisel, so
 * the undo is judged on ground that has since become claimed.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

/** Chisels & Bits on claimed ground, as a player chisels and undoes from the start: ChiselGuard's checker and its undo mixin. */
class ChiselTest {

    /**
     * The registry id of the block at that spot, such as minecraft:grass_block.
     */
    private static String blockAt(Started s, int x, int y, int z) {
        return BuiltInRegistries.BLOCK.m_7981_(s.host().server().m_129783_().m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    @Test
    void aForeignerMayNotChiselClaimedGroundButMayInTheWilderness() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot")
                    .run("bob at 64 64 -12000", "tick 10", "bob give chiselsandbits:chisel");
            s.told("bob");
            // Bob stands at x 64 but chisels x 63, Avalon's edge column, one block below his feet.
            s.run("bob use 63 63 -12000");
            assertEquals("This ground belongs to Avalon; you may not change it.", s.told("bob"));
            assertEquals("minecraft:grass_block", blockAt(s, 63, 63, -12000));

            s.run("bob use 64 63 -12000");
            assertEquals("chiselsandbits:chiseled_block", blockAt(s, 64, 63, -12000));
        }
    }

    @Test
    void anUndoIsRefusedOnceTheGroundIsAnothersRealm() {
        try (Started s = Started.client("bob")) {
            s.run("bob at 3000 64 -12000", "tick 10", "bob give chiselsandbits:chisel",
                    "bob use 3001 63 -12000", "bob key Z");
            assertEquals("minecraft:grass_block", blockAt(s, 3001, 63, -12000));

            // Bob chisels again, then alice founds Avalon over the spot, so the pending undo now
            // falls on claimed ground.
            s.run("bob use 3001 63 -12000", "alice at 3000 64 -12000").found("alice", "Avalon", "Camelot");
            s.told("bob");
            s.run("bob key Z");
            assertEquals("This ground belongs to Avalon; you may not change it.", s.told("bob"));
            assertEquals("chiselsandbits:chiseled_block", blockAt(s, 3001, 63, -12000));
        }
    }
}
