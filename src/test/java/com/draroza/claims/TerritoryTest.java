/*
 * Drives a server with two founded realms and checks, after each move and a few ticks, the line a
 * player is told about the chunk he stands in and the game mode a foreigner is put in. twoRealms
 * builds the shared start. Each read returns only what came since the last read, so every
 * assertion sees just its own steps. The second test also lowers config statics so a claim can lie
 * beyond the capital's command range and be opened by dwelling on it.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameType;

/** What a player is told of the ground underfoot, and what a foreigner may do there. */
class TerritoryTest {

    /** Alice's Avalon (Camelot, chunk 0 -750) and bob's Britannia, far off. */
    private static Started twoRealms() {
        // alice at z -12000 stands in chunk -750 (-12000 / 16), and bob's x 3000 is chunk 187, far
        // from any of Avalon's ground.
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
        // Drains alice's founding messages so the first border line read in a test is the only
        // thing she was told.
        s.told("alice");
        return s;
    }

    /**
     * Reads the game type the server holds for the named player, the mode a foreigner is switched
     * into on claimed ground.
     */
    private static GameType mode(Started s, String player) {
        return s.host().player(player).f_8941_.m_9290_();
    }

    @Test
    void crossingBordersNamesTheGroundAndForeignersMayOnlyLook() {
        try (Started s = twoRealms()) {
            // x 8 is still chunk 0; the ticks let the border check run before the read.
            s.run("alice at 8 64 -12000", "tick 10");
            assertEquals("⌂ Avalon · Camelot", s.told("alice"));

            // z -11990 floors to chunk -750 (-749.375 rounded down), so bob stands in Camelot's
            // own chunk (0, -750).
            s.run("bob at 8 64 -11990", "tick 10");
            assertEquals("⚑ Avalon · Camelot — foreign soil\n"
                    + "⚔ Foreign soil — you may look, but not build or dig here. Leave the claim to build again.", s.told("bob"));
            assertEquals(GameType.ADVENTURE, mode(s, "bob"));
            s.run("bob at 20 64 -11990", "tick 10");
            assertEquals("", s.told("bob"));   // still Camelot: nothing new

            // x 1500 is chunk 93, outside every claim, so bob gets his old mode back.
            s.run("bob at 1500 64 -12000", "tick 10");
            assertEquals("~ Wilderness — free ground\nYou are on free ground again — build away.", s.told("bob"));
            assertEquals(GameType.SURVIVAL, mode(s, "bob"));
        }
    }

    @Test
    void landBeyondTheCapitalsReachIsAMarchThatOpensToWhoeverDwellsOnIt() {
        try (Started s = twoRealms()) {
            // These statics are the program's own and are not put back here.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.COMMAND_RANGE_CHUNKS = -3;   // Camelot commands its fief and no further
            s.run("alice give minecraft:oak_log 12");   // no data pack fills the tag the claim bill names
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft:logs"))
                    .add(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft:oak_log")));
            // x 72 is chunk 4 and z -12000 is chunk -750, which gives the "(4, -750)" the claim
            // reports.
            s.run("alice at 72 64 -12000", "alice /realm claim");
            String told = s.told("alice");
            assertTrue(told.contains("Claimed chunk (4, -750) for Avalon"), told);

            s.run("bob at 72 64 -11990", "tick 10");
            told = s.told("bob");
            assertTrue(told.contains("⚑ Avalon · unguarded — foreign soil")
                    && told.contains("You stand on unguarded land of Avalon") && told.contains("Foreign soil"), told);
            assertEquals(GameType.ADVENTURE, mode(s, "bob"));

            // With no dwell time the next ticks open the march to bob at once.
            DrarozaConfig.MARCH_DWELL_MS = 0;
            s.run("tick 10");
            told = s.told("bob");
            assertTrue(told.contains("The unguarded land of Avalon is open to you") && told.contains("free ground again"), told);
            assertEquals(GameType.SURVIVAL, mode(s, "bob"));

            // x 8 is chunk 0 again, inside the fief Camelot commands, so dwelling elsewhere opened
            // nothing here.
            s.run("bob at 8 64 -11990", "tick 10");   // Camelot's fief is guarded
            assertEquals(GameType.ADVENTURE, mode(s, "bob"));
        }
    }
}
