/*
 * Follows the crown through succession, sharing and union on a started server. Each test issues
 * commands as the players and checks both the replies and the stored realm state: who is monarch
 * or co-monarch, whether the realm and its scoreboard team still exist, and which realm a player
 * belongs to. Dissolving takes two commands within thirty seconds, and past wearers of the crown
 * carry the fallen realm's penalties.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

/** The crown: passing it on, sharing it, uniting two realms under it, and dissolving the realm. */
class RealmCrownTest {

    private static RealmState state(Started s) {
        return RealmState.get(s.host().server());
    }

    @Test
    void theCrownPassesAndTheRealmIsDissolvedOnlyOnConfirm() {
        try (Started s = Started.server()) {
            s.found("alice", "Avalon", "Camelot").run("bob at 0 64 0", "carol at 0 64 0", "alice /realm invite bob",
                    "bob /realm join Avalon");
            s.told("alice");
            // carol is not a member, so she cannot be named heir; bob, who joined, can.
            s.run("alice /realm transfer carol");
            assertEquals("The heir must be a member of your realm.", s.told("alice"));
            s.run("alice /realm crown abdicate bob");
            assertEquals("The crown of Avalon passes to bob.", s.told("alice"));
            assertEquals("bob", state(s).realm("avalon").monarchName);

            // After abdicating, alice is no longer monarch and may not dissolve.
            s.run("alice /realm dissolve");
            assertEquals("Only the monarch may disband the realm.", s.told("alice"));
            // A confirm on its own is refused; the first dissolve opens the window that the later
            // confirm, a hundred ticks on, falls inside.
            s.run("bob /realm dissolve confirm");
            assertEquals("Type /realm dissolve first; then /realm dissolve confirm within 30 seconds.", s.told("bob"));
            s.run("bob /realm dissolve", "tick 100", "bob /realm dissolve confirm");
            assertTrue(s.told("alice").endsWith("☠ Avalon has fallen and passes into history."));
            // The realm is gone from the state, alice belongs to no realm, and after more ticks
            // the ws_avalon team is gone too.
            assertNull(state(s).realm("avalon"));
            assertNull(state(s).realmOf(s.host().player("alice").m_20148_()));
            s.run("tick 100");
            assertNull(s.host().server().m_129896_().m_83489_("ws_avalon"));

            // Those who wore the crown carry the fallen realm's standing; others carry nothing.
            s.run("bob /realm attainder");
            String attainder = s.told("bob");
            assertTrue(attainder.contains("⚖ Penalties carried over — from the fall of Avalon"), attainder);
            s.run("carol /realm penalties");
            assertEquals("Your name carries nothing. Found where you like.", s.told("carol"));
        }
    }

    @Test
    void aCoCrownIsOfferedDeclinedAndAcceptedAndBarsAUnion() {
        try (Started s = Started.avalonAndBritannia()) {
            // A declined offer leaves nothing to accept, so carol's accept right after it is
            // refused.
            s.run("carol at 0 64 0", "alice /realm invite carol", "carol /realm join Avalon", "alice /realm diarchy offer carol",
                    "carol /realm diarchy decline");
            assertTrue(s.told("alice").endsWith("carol declines the co-crown."));
            s.run("carol /realm diarchy accept");
            assertEquals("No co-crown has been offered to you.", s.told("carol"));

            s.run("alice /realm diarchy offer carol", "carol /realm diarchy accept");
            assertTrue(s.told("bob").endsWith("♛ carol is crowned co-monarch of Avalon — they rule as one."));
            assertEquals("carol", state(s).realm("avalon").coMonarchName);
            // With carol seated, a second co-crown is refused, and so is a union, which would add
            // a third crown.
            s.run("alice /realm diarchy offer carol");
            assertEquals("Your realm already has a co-monarch.", s.told("alice"));
            s.run("carol /realm unite offer Britannia Albion");
            assertEquals("A union cannot seat a third crown — one of you already shares the throne.", s.told("carol"));
        }
    }

    @Test
    void twoRealmsUniteWhenTheOtherCrownAccepts() {
        try (Started s = Started.avalonAndBritannia()) {
            s.told("bob");
            // Accepting before any offer has been made is refused.
            s.run("bob /realm unite accept Avalon");
            assertEquals("They have made you no offer of union.", s.told("bob"));
            s.run("alice /realm unite offer Britannia Albion");
            // The offer names the proposing realm by its id, avalon, which is what bob accepts
            // with.
            assertEquals("⚭ Avalon proposes union as Albion. Accept with /realm unite accept avalon.", s.told("bob"));
            s.run("bob /realm unite accept avalon");
            assertTrue(s.told("alice").endsWith("⚭ Albion is born of the union of two realms — ruled together by alice and bob."));
            // The united realm keeps Avalon's id under the new display name, is the only realm
            // left, and counts bob as its own.
            Realm albion = state(s).realm("avalon");
            assertEquals(1, state(s).realms.size());
            assertEquals("Albion", albion.displayName);
            assertEquals(albion, state(s).realmOf(s.host().player("bob").m_20148_()));
        }
    }
}
