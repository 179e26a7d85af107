package com.draroza.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** The player's own switches for the realm's sounds, and the attribution. */
class MusicTest {

    @Test
    void stingersOffSilencesTheFoundingStingAndOnBringsItBack() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 -12000").told("alice");
            s.run("alice /music stingers off");
            assertEquals("Stingers OFF.", s.told("alice"));
            s.found("alice", "Avalon", "Camelot");
            assertEquals("", s.told("alice hears"));
            s.run("alice /music stingers on", "alice /music");
            assertTrue(s.told("alice").contains("Stingers ON: [turn off]"));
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
