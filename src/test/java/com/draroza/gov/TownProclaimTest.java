package com.draroza.gov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** A town's crier: its steward proclaims to the realm, once in a while. */
class TownProclaimTest {

    @Test
    void theStewardProclaimsInHisTownsNameAndTheCrierMustRest() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton").run(
                    "carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Alba",
                    "dave at 20 64 -12000", "alice /realm invite dave", "dave /realm join Alba", "alice at 400 64 -12000",
                    "alice give tfc:wood/lumber/oak 32", "alice give minecraft:cobblestone 32", "alice /realm town found Dun",
                    "alice /realm governor set Dun carol");
            s.told("dave");
            s.run("dave /realm town proclaim Dun Hear me");
            assertEquals("Only Dun's steward or the crown may proclaim in its name.", s.told("dave"));

            // The steward's colour codes are struck out of the crier's words.
            s.run("carol /realm town proclaim Dun Market day at §4noon");
            assertEquals("⚜ Proclamation from Dun: Market day at 4noon — carol", s.told("dave"));
            s.run("carol /realm town proclaim Dun Again");
            // Five minutes less the milliseconds since, rounded down: 4m, or 5m when no millisecond has passed.
            String hoarse = s.told("carol");
            assertTrue(hoarse.matches("The crier is hoarse — Dun may proclaim again in [45]m\\."), hoarse);
        }
    }
}
