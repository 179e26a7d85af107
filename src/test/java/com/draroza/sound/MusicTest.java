/*
 * Checks the player's own sound switches through /music, the warning given when the war music
 * starts while the client's music volume is zero, and the text of the credits command. The tests
 * drive the game through scripted commands on a started client or server.
 */
package com.draroza.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

import net.minecraftforge.fml.loading.FMLPaths;

/** The player's own switches for the realm's sounds, and the attribution. */
class MusicTest {

    @Test
    void stingersOffSilencesTheFoundingStingAndOnBringsItBack() {
        try (Started s = Started.client("alice")) {
            // Drains the arrival messages so the next assertion sees only the reply to the
            // stingers switch.
            s.run("alice at 0 64 -12000").told("alice");
            s.run("alice /music stingers off");
            assertEquals("Stingers OFF.", s.told("alice"));
            s.found("alice", "Avalon", "Camelot");
            // An empty reply means no founding cue was sent to her.
            assertEquals("", s.told("alice hears"));
            s.run("alice /music stingers on", "alice /music");
            assertTrue(s.told("alice").contains("Stingers ON: [turn off]"));
        }
    }

    @Test
    void aMusicVolumeOfNoneInTheOptionsFileIsPointedOutWhenTheWarMusicStarts() throws Exception {
        // The static setting outlives this test, so it is saved here and put back in the finally
        // block.
        long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS;
        try (Started s = Started.client("alice")) {
            Files.writeString(FMLPaths.GAMEDIR.get().resolve("options.txt"), "soundCategory_music:0.0\n");
            // Restarting makes the client read the options file that was just written, with its
            // music volume of 0.0.
            s.restart();
            // Zero protection lets Britannia be declared upon right after it is founded.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            // The 130 ticks match the delay before the muster music starts after the war sting,
            // which is when the warning is given.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 130");
            String told = s.told("alice client");
            assertTrue(told.contains("Warspire music is playing, but your Music volume is off."), told);
        } finally {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
        }
    }

    @Test
    void creditsNameTheComposers() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").told("alice");
            s.run("alice /draroza credits");
            String told = s.told("alice");
            assertTrue(told.startsWith("♫ Warspire's music and sounds\nGrim League Kevin MacLeod (incompetech.com)."), told);
            assertTrue(told.contains("Public domain (CC0), with thanks: Medieval: Rejoicing by GreyHollow"), told);
        }
    }
}
