/*
 * Checks that land is priced in goods matched by kind rather than by one item: a chunk costs
 * twelve logs of any wood and a colony thirty-two lumber and thirty-two cobblestone of any rock.
 * Each test reads the shortfall message first, then gives mixed items and checks that the claim or
 * the founding goes through.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** Land paid in tagged goods: a chunk claimed for logs, a colony planted for lumber and cobblestone. */
class LandTest {

    /** Alice's Avalon, seated at 0 -12000. */
    private static Started avalon() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").told("alice");
        return s;
    }

    @Test
    void aChunkIsClaimedForTwelveLogsOfAnyWoodAndTheLogsAreSpent() {
        try (Started s = avalon()) {
            s.run("alice at 70 64 -12000", "alice /realm claim");
            assertEquals("Claiming this chunk costs 12x Logs. You still need 12x Logs.", s.told("alice"));

            // 8 oak and 4 ash logs make up the twelve; x 70 and z -12000 fall in chunk (4, -750).
            s.run("alice give minecraft:oak_log 8", "alice give tfc:wood/log/ash 4", "alice /realm claim");
            assertTrue(s.told("alice").startsWith("Claimed chunk (4, -750) for Avalon."));

            // The next chunk again asks for all twelve, showing the first twelve were used up.
            s.run("alice at 86 64 -12000", "alice /realm claim");
            assertEquals("Claiming this chunk costs 12x Logs. You still need 12x Logs.", s.told("alice"));
        }
    }

    @Test
    void aColonyIsPlantedForLumberAndCobblestoneOfAnyRock() {
        try (Started s = avalon()) {
            s.run("alice at 400 64 -12000", "alice give tfc:wood/lumber/oak 32", "alice /realm town found Dun");
            assertEquals("Planting a colony costs 32x Lumber, 32x Cobblestone. You still need 32x Cobblestone.",
                    s.told("alice"));

            // 16 plain and 16 granite cobblestone together meet the 32.
            s.run("alice give minecraft:cobblestone 16", "alice give tfc:rock/cobble/granite 16", "alice /realm town found Dun");
            assertTrue(s.told("alice").startsWith("⛵ Dun is planted as a colony"));
        }
    }
}
