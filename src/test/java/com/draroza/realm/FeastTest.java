/*
 * Walks one feast through its life on a started server: the reply when none is held, the checks on
 * who may declare one and where and at what price, the peace it keeps between players, and its end
 * on the clock with an attendance count written into the realm's chronicle. The feast and
 * attendance times are shortened first so that a short wait outlasts them.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

/** A feast in Camelot: declared by the crown, kept under guest-right, attended, and ended by the clock. */
class FeastTest {

    @Test
    void theCrownDeclaresAFeastInTheCapitalWhereNoBladeIsRaisedUntilItEnds() {
        // A 3000 ms feast with 2 seconds needed to count as attending, so the four-second wait
        // below ends it with bob counted as a guest; these static values stay set for later code
        // in the same JVM.
        DrarozaConfig.FEAST_MS = 3000;
        DrarozaConfig.FEAST_ATTEND_SECONDS = 2;
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").run(
                    "carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Avalon", "bob at 5 64 -11995");
            s.told("");
            s.run("alice /realm feast");
            assertEquals("No feast is being held.\nYour realm may declare a feast: /realm feast declare "
                    + "(in your capital, 1 gold).", s.told("alice"));
            s.run("carol /realm feast declare");
            assertEquals("Only the crown, or one it lets proclaim, may declare a feast.", s.told("carol"));
            // x 2000 is away from Camelot, so the first declaration is refused for its place and
            // the second, at the capital, for its cost.
            s.run("alice at 2000 64 -12000", "alice /realm feast declare", "alice at 0 64 -12000", "alice /realm feast declare");
            String told = s.told("alice");
            assertTrue(told.contains("Declare it in your capital, Camelot — that is where the guests will come."), told);
            assertTrue(told.endsWith("A feast costs 1 gold in coin."), told);

            s.run("alice give lithiccoins:coin/bust/gold 1", "alice /realm feast declare");
            assertTrue(s.told("bob").contains("Lord alice of Avalon declares a feast at Camelot!"));
            // Both blows during the feast are stopped, leaving the two values read below at 20.0F.
            s.run("bob hit alice 3", "alice hit bob 3");
            assertEquals("🍖 Guest-right holds at the feast.", s.told("bob"));
            assertEquals(20.0F, s.host().player("alice").m_21223_());
            assertEquals(20.0F, s.host().player("bob").m_21223_());

            s.run("wait 4");
            told = s.told("bob");
            assertTrue(told.contains("🍖 You leave the feast at Camelot well fed and in good heart.\n"
                    + "🍖 The feast at Camelot is over. 1 guest attended."), told);
            // Once the feast is over the peace is lifted, so bob's blow lowers alice's value, and
            // a second declaration meets the cooldown.
            s.run("bob hit alice 3", "alice /realm feast declare", "alice /realm chronicle Avalon");
            assertTrue(s.host().player("alice").m_21223_() < 20.0F);
            told = s.told("alice");
            // The wait left is shown in whole hours; the seconds already gone can tip it from 72h
            // to 71h, so either is accepted.
            assertTrue(told.contains("Your realm feasted too recently. Again in 71h.")
                    || told.contains("Your realm feasted too recently. Again in 72h."), told);
            assertTrue(told.contains(" Avalon held a feast at Camelot, and 1 guest broke bread there."), told);
        }
    }
}
