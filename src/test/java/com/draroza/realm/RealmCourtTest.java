/*
 * Exercises the read-only realm commands and the court on a started server. The first test reads
 * info, the list, the rank table and the chronicle as an outsider. The second runs petitions
 * through apply, accept, decline and the offline invite, then membership through kick, banish and
 * leave, and checks that the realm's scoreboard team follows the roll once ticks have run.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

import net.minecraft.world.scores.PlayerTeam;

/** What anyone may read of the realms, and the court: petitions, banishment, leaving, the realm's team. */
class RealmCourtTest {

    @Test
    void anyoneReadsTheRealmsTheLadderAndTheChronicle() {
        try (Started s = Started.avalonAndBritannia()) {
            // carol belongs to no realm, so these replies are what any player sees.
            s.run("carol /realm info Avalon");
            String info = s.told("carol");
            assertTrue(info.contains("Avalon ⚑ Lordship\nRuler: Lord alice\nMembers: 1 (1 active)  Towns: 0"), info);
            // Both lookups of an unknown name give the same refusal, joined by a newline.
            s.run("carol /realm info Lyonesse", "carol /realm chronicle Lyonesse");
            assertEquals("No realm named Lyonesse.\nNo realm named Lyonesse.", s.told("carol"));

            s.run("carol /realm list");
            assertEquals("Realms (2)\n ⚑ Avalon — Lord alice (1m, 0c)\n ⚑ Britannia — Lord bob (1m, 0c)",
                    s.told("carol"));
            s.run("carol /realm ranks");
            assertTrue(s.told("carol").contains(" ♔ Kingdom — 7 / 6 / 150 / cap6 / 1 vassals"));

            // The world's chronicle, newest first; one realm's, with a page number after its name.
            s.run("carol /realm chronicle");
            // Britannia, founded second, leads the world chronicle because it lists newest first.
            String world = s.told("carol");
            assertTrue(world.startsWith("⌘ The Chronicle (1/1)\n Britannia was founded by bob, seated at Londinium."),
                    world);
            assertTrue(world.contains(" Avalon was founded by alice, seated at Camelot."), world);
            // Page 3 is asked for, yet the reply heads page 1 of 1, so a page past the end is
            // shown as the last one; only Britannia's entries appear.
            s.run("carol /realm chronicle Britannia 3");
            String one = s.told("carol");
            assertTrue(one.startsWith("⌘ The Chronicle of Britannia (1/1)"), one);
            assertFalse(one.contains("Avalon"), one);
        }
    }

    @Test
    void aPetitionIsAnsweredAndMembersLeaveOrAreSentAway() {
        try (Started s = Started.server()) {
            s.found("alice", "Avalon", "Camelot").run("bob /realm apply Avalon");
            assertTrue(s.told("alice").endsWith("bob petitions to enter your service — /realm court accept bob"));
            // A second petition while the first is still pending is refused.
            s.run("bob /realm apply Avalon");
            assertEquals("Your petition to Avalon is already before their court.", s.told("bob"));
            s.run("alice /realm court petitions");
            assertEquals("Petitions before the court of Avalon:\n  • bob — /realm court accept bob", s.told("alice"));
            s.run("alice /realm court accept bob");
            assertEquals("✦ Your petition is granted — you are now of Avalon.", s.told("bob"));

            // A declined petitioner who applies again at once meets the wait before a new
            // petition.
            s.run("carol /realm apply Avalon", "alice /realm court decline carol");
            assertTrue(s.told("carol").endsWith("The court of Avalon has declined your petition."));
            s.run("carol /realm apply Avalon");
            assertTrue(s.told("carol").startsWith("You have only just petitioned. Wait "));

            // A petitioner who has gone offline is left an invite to take up on return.
            s.run("dave /realm apply Avalon", "dave leave", "alice /realm court accept dave");
            assertTrue(s.told("alice").endsWith("dave is accepted — they may /realm join Avalon when next online."));
            s.run("dave /realm join Avalon");
            assertTrue(s.told("dave").endsWith("You join Avalon."));

            // The realm's team follows its roll.
            s.run("tick 100");
            PlayerTeam team = s.host().server().m_129896_().m_83500_("dave");
            // A missing team becomes null here, which fails the comparison with ws_avalon.
            assertEquals("ws_avalon", team == null ? null : team.m_5758_());

            // bob is a plain member without the kick power, while the crown's banish succeeds.
            s.run("bob /realm kick dave");
            assertEquals("You lack the kick power.", s.told("bob"));
            s.run("alice /realm court banish dave");
            assertEquals("You have been banished from Avalon.", s.told("dave"));
            s.run("alice /realm leave");
            assertEquals("A monarch cannot leave — use /realm transfer or /realm disband.", s.told("alice"));
            s.run("bob /realm leave");
            assertEquals("You have left Avalon.", s.told("bob"));
            s.run("tick 100");
            Realm avalon = RealmState.get(s.host().server()).realm("avalon");
            // Only alice remains, and bob and dave, who left or were banished, hold no team after
            // the ticks.
            assertEquals(1, avalon.members.size());
            assertNull(s.host().server().m_129896_().m_83500_("bob"));
            assertNull(s.host().server().m_129896_().m_83500_("dave"));
        }
    }
}
