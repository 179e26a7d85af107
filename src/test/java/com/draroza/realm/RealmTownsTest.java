/*
 * Founds Avalon, plants the colony Dun 400 blocks east of the capital, then walks the town list,
 * rename and dissolve commands. Each step is checked against the replies, the realm's settlement
 * list and its chronicle.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;


/** A realm's towns: listed, renamed, and given up on confirm. */
class RealmTownsTest {

    @Test
    void aTownIsListedRenamedAndGivenUpOnConfirm() {
        try (Started s = Started.server()) {
            // The lumber and cobblestone are given after alice moves east and before Dun is
            // founded there.
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").run("alice at 400 64 -12000",
                    "alice give tfc:wood/lumber/oak 48", "alice give minecraft:cobblestone 48");
            s.run("alice /realm town found Dun");
            s.told("alice");

            s.run("alice /realm town list");
            String list = s.told("alice");
            assertTrue(list.startsWith("♚ Capital: Camelot (hamlet)"), list);
            assertTrue(list.contains("\n • Dun (colony) — steward alice — colony, 0/"), list);
            // Three renames in one run: a clash with the capital's name is refused, Dun becomes
            // Avon, and the capital itself is renamed.
            s.run("alice /realm town rename Dun Camelot", "alice /realm town rename Dun Avon",
                    "alice /realm town rename Camelot Caerleon");
            assertEquals("Your capital already bears that name.\nDun is now Avon.\nCamelot is now Caerleon.", s.told("alice"));

            // The capital is not among the towns that can be dissolved.
            s.run("alice /realm town dissolve Caerleon");
            assertEquals("No such town in your realm. (The capital cannot be given up.)", s.told("alice"));
            // Without confirm only a prompt is shown; the settlement list, which holds Dun but not
            // the capital, still has one entry.
            s.run("alice /realm town dissolve Avon");
            assertTrue(s.told("alice").startsWith("Give up Avon (colony)? Its fief lapses"));
            Realm avalon = RealmState.get(s.host().server()).realm("avalon");
            assertEquals(1, avalon.settlements.size());
            // The same realm object read before confirming is checked after, so removal happens on
            // the live list.
            s.run("alice /realm town dissolve Avon confirm");
            assertEquals("The town of Avon is given up. Its fief has lapsed.", s.told("alice"));
            assertTrue(avalon.settlements.isEmpty());
            s.run("alice /realm chronicle Avalon");
            assertTrue(s.told("alice").contains(" Avalon gave up the town of Avon."));
        }
    }
}
