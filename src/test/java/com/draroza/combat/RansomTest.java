/*
 * One server run founds two realms, sets them at war and checks when a beaten foe may be cuffed
 * and what /ransom list shows the captive's realm and a player in none.
 */
package com.draroza.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** A foe beaten in war is clapped in irons once the fight has died down, and his realm reads the ransom. */
class RansomTest {

    @Test
    void aBeatenFoeIsCuffedOnlyOnceTheFightIsOverAndHisRealmReadsTheRansom() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 1600 64 -12000").found("bob", "Britannia", "Londinium");
            // alice holds the handcuffs from the start, so each later interact is a cuffing
            // attempt.
            s.run("alice give cuffed:handcuffs", "alice /wsdebug realm founded britannia 100", "alice give lithiccoins:coin/bust/gold 8",
                    "alice /realm war declare Britannia subjugate", "alice /wsdebug war muster avalon", "tick 100");
            s.run("bob /ransom list");
            // Before any fight bob's realm has no one held.
            assertTrue(s.told("bob").endsWith("None of your people are held for ransom."));

            s.run("alice at 800 64 -12000", "bob at 801 64 -12000",
                    "alice hit bob 15", "alice hit bob 3", "alice interact bob");
            String cuffer = s.told("alice");
            assertTrue(cuffer.endsWith("Too soon — the fight must have been over for 10s before you can clap them in irons."), cuffer);
            // 11 s passes the 10 s rule, so the same interact now takes bob.
            s.run("wait 11", "alice interact bob", "bob /ransom list");
            String told = s.told("bob");
            assertTrue(told.contains("CAPTURED! alice has taken bob prisoner."), told);
            assertTrue(told.endsWith("⛓ bob held by alice — 16 gold · /ransom pay alice"), told);
            s.run("carol /ransom list");
            // carol founded nothing and joined nothing, so the list is refused.
            assertTrue(s.told("carol").endsWith("You are not in a realm."));
        }
    }
}
