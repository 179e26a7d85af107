/*
 * Tests realm government on a server. Only the monarch seals the realm, and a steward is named
 * only by a holder of the appoint_governor power and only from the realm's members. Besides the
 * crown, only a town's steward seals it or sets its watch. A steward may revolt only once his town
 * has taken root, and then he leaves with it as a new realm. Every test starts from one fixture
 * that founds Alba, adds two members and plants Dun, then reads players' messages and the realm
 * state, sometimes after a restart to prove it was saved.
 */
package com.draroza.gov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;

/** Governing a realm: sealing it, naming town stewards, and what a steward may do. */
class GovTest {

    /** Alice's Alba with carol and dave as members, and a colony Dun planted 400 blocks off, paid in tagged goods. */
    private static Started albaWithDun() {
        // The caller owns the returned server and closes it, as each test does in its
        // try-with-resources.
        Started s = Started.server();
        // Alice walks 400 blocks east before founding, and first receives exactly 32 lumber and 32
        // cobblestone, the colony's cost.
        s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton").run(
                "carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Alba",
                "dave at 20 64 -12000", "alice /realm invite dave", "dave /realm join Alba",
                "alice at 400 64 -12000",
                "alice give tfc:wood/lumber/oak 32", "alice give minecraft:cobblestone 32", "alice /realm town found Dun");
        // If Dun was not planted, the failure message is alice's own chat, which gives the reason.
        assertNotNull(dun(s), s.told("alice"));
        s.told("alice");
        return s;
    }

    private static Realm alba(Started s) {
        // Fetched anew on every call, so values read after a restart come from the reloaded state
        // and not from an object held from before.
        return RealmState.get(s.host().server()).realm("alba");
    }

    private static Settlement dun(Started s) {
        // Matches the exact name "Dun"; returns null when Alba has no settlement by that name, as
        // after the revolt below.
        for (Settlement t : alba(s).settlements) if (t.name.equals("Dun")) return t;
        return null;
    }

    @Test
    void onlyTheCrownSealsTheRealmAndTheSealOutlastsARestart() {
        try (Started s = albaWithDun()) {
            s.run("carol /realm lockdown on");
            assertEquals("Only the monarch may seal or unseal the realm.", s.told("carol"));
            // The refused command leaves the realm unsealed.
            assertFalse(alba(s).lockdown);

            s.run("alice /realm lockdown on");
            assertTrue(s.told("carol").contains("Alba is now SEALED"));
            // The seal is stored with the realm, so it holds after the restart and a second seal
            // is answered as a duplicate.
            s.restart();
            assertTrue(alba(s).lockdown);
            s.run("alice /realm lockdown on");
            assertEquals("Your realm is already sealed.", s.told("alice"));
        }
    }

    @Test
    void namingAStewardNeedsThePowerAndAMember() {
        try (Started s = albaWithDun()) {
            // Carol is a plain member without the appoint_governor power, so she is refused before
            // her target is looked at.
            s.run("carol /realm governor set Dun carol");
            assertEquals("You lack the appoint_governor power.", s.told("carol"));
            // zed never joined Alba, so even the monarch is refused.
            s.run("alice /realm governor set Dun zed");
            assertEquals("That player is not a member of your realm.", s.told("alice"));

            s.run("alice /realm governor set Dun carol");
            assertTrue(s.told("carol").contains("You have been named steward of Dun."));
            // The steward is stored on the settlement by carol's UUID.
            assertEquals(s.host().player("carol").m_20148_(), dun(s).governorUuid);
        }
    }

    @Test
    void aStewardHoldsHisTownAndNoOtherMemberDoes() {
        try (Started s = albaWithDun()) {
            // Carol becomes steward, so dave, another member, is refused on both the seal and the
            // watch, one line each.
            s.run("alice /realm governor set Dun carol", "dave /realm town seal Dun on", "dave /realm town watch Dun on");
            assertEquals("Only Dun's steward or the crown may seal it.\n"
                    + "Only Dun's steward or the crown may set its watch.", s.told("dave"));
            assertFalse(dun(s).sealed || dun(s).watch);

            s.run("carol /realm town seal Dun on", "carol /realm town watch Dun on");
            s.restart();
            // Both flags set by the steward were saved and read back after the restart.
            assertTrue(dun(s).sealed && dun(s).watch);
        }
    }

    @Test
    void theCrownDismissesATownsSteward() {
        try (Started s = albaWithDun()) {
            // "town steward" names carol just as "governor set" does; the answer ends with the
            // dismissal notice.
            s.run("alice /realm town steward Dun carol", "alice /realm town dismiss Dun");
            assertTrue(s.told("alice").endsWith("Dun no longer has a steward."));
            assertNull(dun(s).governorUuid);
            s.run("carol /realm town seal Dun on");
            // Once dismissed, carol is an ordinary member again and gets the same refusal dave
            // got.
            assertEquals("Only Dun's steward or the crown may seal it.", s.told("carol"));
            s.run("alice /realm town stewards");
            assertTrue(s.told("alice").endsWith("Dun — (no steward)"));
        }
    }

    @Test
    void aTownWithoutAStewardKeepsNoWatch() {
        try (Started s = albaWithDun()) {
            // With no steward, the watch cannot be set even by the crown.
            s.run("alice /realm governor clear Dun", "alice /realm town watch Dun on");
            assertTrue(s.told("alice").endsWith("Dun has no steward to keep the watch — /realm town steward first."));
            assertFalse(dun(s).watch);
        }
    }

    @Test
    void aStewardRevoltsOnlyWithATownThatHasTakenRoot() {
        try (Started s = albaWithDun()) {
            // The monarch cannot revolt against her own crown.
            s.run("alice /realm governor set Dun carol", "alice /realm town revolt Free confirm");
            assertTrue(s.told("alice").endsWith("You wear the crown — there is nothing to revolt against."));
            s.run("carol /realm town revolt Free confirm");
            String told = s.told("carol");
            // Carol is already steward, but Dun has not taken root, so she is answered as if she
            // held no town.
            assertTrue(told.endsWith("You hold no town as its steward. A revolt needs ground to stand on."), told);

            // Carol builds the colony up until it takes root.
            for (int i = 0; i < DrarozaConfig.COLONY_ESTABLISH_BLOCKS; i++)
                s.run("carol place minecraft:cobblestone " + (395 + i % 10) + " 65 " + (-12005 + i / 10));
            // The loop lays blocks at y 65 in rows of ten around Dun, x 395 to 404, moving z by
            // one each row; block 23 lands at 398, -12003.
            assertTrue(s.told("carol").contains("The colony of Dun has taken root"));
            s.run("carol /realm town revolt Free confirm");
            // The new realm's id is the lowercase of the name Free.
            Realm free = RealmState.get(s.host().server()).realm("free");
            assertNotNull(free);
            assertEquals("carol", free.monarchName);
            assertFalse(alba(s).isMember(s.host().player("carol").m_20148_()));
            // Dun left with her, so Alba keeps no settlement; the capital is held apart from this
            // list.
            assertTrue(alba(s).settlements.isEmpty());
        }
    }
}
