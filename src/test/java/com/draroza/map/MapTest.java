/*
 * Drives a started server through scripted player moves and ticks to check the world edge: a
 * player placed past it is moved back inside and told why, one placed near it stays where he is
 * and is warned, and an operator's debug command reports how far the nearest edge line lies.
 */
package com.draroza.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.server.level.ServerPlayer;

/** The edge of the known world: wanderers past it are put back, those near it are warned. */
class MapTest {

    @Test
    void aPlayerPastTheEdgeIsPutBackInside() {
        try (Started s = Started.server()) {
            // Ten ticks pass before anything is read, so the assertions see where the edge check
            // left her rather than where she was placed.
            s.run("alice at 100 64 0", "tick 10");
            ServerPlayer alice = s.host().player("alice");
            assertEquals(100.5, alice.m_20185_());
            // She is expected 64 blocks inside the MAX_Z line plus half a block, while the other
            // asserted value keeps its 100.5.
            assertEquals(WorldBorderGuard.MAX_Z - 64 + 0.5, alice.m_20189_());
            assertTrue(s.told("alice").contains("The edge of the known world — you can sail no further."));
        }
    }

    @Test
    void aPlayerNearTheEdgeIsWarnedAndLeftWhereHeIs() {
        try (Started s = Started.server()) {
            s.run("alice at 100 64 -8500", "tick 10");
            assertEquals(-8500.0, s.host().player("alice").m_20189_());
            assertTrue(s.told("alice").contains("Edge of the known world — 100 blocks ahead. Turn back!"));
        }
    }

    @Test
    void operatorsCanAskWhereTheEdgeLies() {
        try (Started s = Started.server()) {
            s.run("alice at 8000 64 -12000", "alice op", "alice /wsdebug border");
            String told = s.told("alice");
            assertTrue(told.contains("you 8000, -12000 inside"), told);
            // Worked example: 8300 - 8000 = 300, so from this spot the x = 8300 line is the
            // nearest edge.
            assertTrue(told.contains("nearest 300 blocks, the x = 8300 line"), told);
        }
    }
}
