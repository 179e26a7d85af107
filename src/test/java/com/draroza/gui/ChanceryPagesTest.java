/*
 * Opens each page of the Chancery on alice's client and checks that its links and plain buttons
 * run their commands, judged by the chat reply, the realm state or the text drawn next. Every test
 * founds Avalon and a Britannia 1600 blocks east, then opens a page by clicking its seal. The
 * click helper finds a label's position, and screen dumps one frame as text lines to be searched.
 * Several checks accept a refusal, such as a cost alice cannot pay or a chest she has not placed,
 * as proof that the button reached its command.
 */
package com.draroza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.client.ChanceryScreen;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Role;

import net.minecraft.client.Minecraft;

/** Each page of the Chancery as alice reads and clicks it on her client: its links and plain buttons run their commands. */
class ChanceryPagesTest {

    /** alice's Avalon and bob's Britannia, seated inside the world's border; alice's client. */
    private static Started realms(String... more) {
        Started s = Started.client("alice");
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 1600 64 -12000").found("bob", "Britannia", "Londinium");
        s.run(more);
        // The 40 ticks let both realms settle before any page is opened.
        return s.run("tick 40");
    }

    private static Realm avalon(Started s) {
        return RealmState.get(s.host().server()).realm("avalon");
    }

    /** One frame of alice's screen, as "text @X,Y" lines. */
    private static String screen(Started s) {
        // The "alice screen" command writes the frame under the "alice screen" key, which is read
        // back here.
        return s.run("alice screen").told("alice screen");
    }

    /** Clicks the last text drawn on alice's screen (the topmost) that starts with {@code label}, then lets the answer come. */
    private static void click(Started s, String label) {
        // The ten ticks let the server's reply arrive before the caller checks it.
        s.run("alice click " + s.at("alice", label), "tick 10");
    }

    /** Opens the Chancery at the seal of page {@code page} (0 the court, 9 the roll). */
    private static void open(Started s, int page) {
        if (!(Minecraft.m_91087_().f_91080_ instanceof ChanceryScreen)) s.run("alice key J", "tick 5");
        // Page 7, the counting house, is clicked at y 187, and page 0, the court, at y 40.
        s.run("alice click 52 " + (40 + 21 * page), "tick 5");
    }

    @Test
    void theCourtsLinksAndButtons() {
        try (Started s = realms()) {
            open(s, 0);
            // Enter accepts the style box as it opens, and the reply gives the style it holds.
            click(s, "title style");
            s.run("alice key enter");
            assertTrue(s.told("alice").contains("Your style: English, masculine"));

            open(s, 0);
            click(s, "Rename");
            // The new name replaces Avalon, as the reply confirms.
            s.run("alice type Lyonesse", "alice key enter");
            assertEquals("Realm renamed to Lyonesse.", s.told("alice"));

            open(s, 0);
            click(s, "Seal");
            // The court's Seal button sets the same lockdown flag that /realm lockdown does.
            assertTrue(avalon(s).lockdown);
            click(s, "Flag…");
            assertTrue(screen(s).contains("The Realm's Flag"));
        }
    }

    @Test
    void theMembersPageSummonsTakesPetitionsAndFoundsARole() {
        try (Started s = realms("carol at 20 64 -12000", "dave at 30 64 -12000", "dave /realm apply Avalon")) {
            open(s, 1);
            click(s, "Summon…");
            click(s, "carol");
            // Carol is not a member; the summons reaches her and names Avalon.
            assertTrue(s.told("carol").contains("Avalon"));

            // dave's petition from the setup is accepted from this page and makes him a member.
            click(s, "accept");
            assertTrue(avalon(s).members.containsKey(s.host().player("dave").m_20148_()));

            click(s, "New role…");
            s.run("alice type Marshal", "alice key enter", "tick 10");
            assertTrue(screen(s).contains("THE ROLE"));
        }
    }

    @Test
    void theRolesEditorGrantsAppointsAndRenames() {
        try (Started s = realms("carol at 20 64 -12000", "alice /realm invite carol", "carol /realm join Avalon")) {
            open(s, 1);
            click(s, "New role…");
            s.run("alice type Marshal", "alice key enter", "tick 10");
            click(s, "Claim land");
            click(s, "carol");
            // Claim land grants the role its one power; carol is then picked and appointed to
            // Marshal.
            click(s, "appoint carol");
            click(s, "Rename…");
            // The typed "s" is added to the name already in the field, so the role becomes
            // Marshals.
            s.run("alice type s", "alice key enter", "tick 10");
            Role marshals = avalon(s).roles.get("Marshals");
            assertEquals(Set.of("claim"), marshals.perms);
            // The power and carol's appointment moved with the rename, and both sets hold only
            // that one entry.
            assertEquals(Set.of("Marshals"), avalon(s).members.get(s.host().player("carol").m_20148_()).roles);
        }
    }

    @Test
    void theLandPageClaimsCedesAndCharters() {
        // Alice stands at x 66, on ground Avalon does not claim, as the cede answer below shows.
        try (Started s = realms("alice at 66 64 -12000")) {
            open(s, 2);
            click(s, "Claim here");
            // Alice holds no logs, so the whole cost of 12 is still missing.
            assertEquals("Claiming this chunk costs 12x Logs. You still need 12x Logs.", s.told("alice"));
            click(s, "Cede here");
            assertEquals("Your realm does not claim this chunk.", s.told("alice"));
            click(s, "Charter…");
            click(s, "Britannia");
            assertEquals("Britannia may now build on your land.", s.told("alice"));
            click(s, "revoke");
            // Once revoked, the charter list shows no outsider.
            assertTrue(screen(s).contains("none — no outsider may build"));
        }
    }

    @Test
    void theTownsPageFoundsAndRaises() {
        try (Started s = realms("alice at 400 64 -12000")) {
            open(s, 3);
            click(s, "Found a town…");
            s.run("alice type Dun", "alice key enter", "tick 5");
            // With none of either good in hand, the full colony cost is still owed.
            assertEquals("Planting a colony costs 32x Lumber, 32x Cobblestone. You still need 32x Lumber, 32x Cobblestone.",
                    s.told("alice"));
            open(s, 3);
            click(s, "Raise");
            // The Raise button reaches the capital-upgrade command, which refuses because the
            // capital has not met its needs.
            assertTrue(s.told("alice").startsWith("Your capital cannot rise to a manor yet."));
        }
    }

    @Test
    void theFriendsPageAcceptsAnAllianceAndDemandsFealty() {
        // Bob's offer is waiting when alice opens the friends page.
        try (Started s = realms("bob /realm ally offer Avalon")) {
            open(s, 4);
            click(s, "accept");
            // Accepting from the page makes Britannia an ally.
            assertTrue(avalon(s).allies.contains("britannia"));
            click(s, "Demand");
            click(s, "Britannia");
            assertEquals("You have called Britannia to swear fealty — awaiting their answer.", s.told("alice"));
        }
    }

    @Test
    void theWarRoomParleysAndTheVassalsPageDemands() {
        // Alice is made an operator, runs a debug command on Britannia, and receives eight gold
        // coins before declaring war.
        try (Started s = realms("alice op", "alice /wsdebug realm founded britannia 100",
                "alice give lithiccoins:coin/bust/gold 8", "alice /realm war declare Britannia subjugate")) {
            open(s, 5);
            // Muster time is left as it is, so the war still shows as mustering and parley is
            // refused.
            assertTrue(screen(s).contains("Subjugate · mustering"));
            click(s, "Parley");
            assertEquals("Your realm is not in an active campaign.", s.told("alice"));

            open(s, 8);
            click(s, "Demand fealty…");
            click(s, "Britannia");
            // The fealty demand reaches bob and names Avalon.
            assertTrue(s.told("bob").contains("Avalon"));
        }
    }

    @Test
    void theCodexTurnsToAChapterAndItsPages() {
        try (Started s = realms()) {
            open(s, 6);
            click(s, "4. War");
            click(s, "next ›");
            String codex = screen(s);
            // The War chapter has two pages; "next ›" shows the second, titled WAR.
            assertTrue(codex.contains("WAR @") && codex.contains("2 / 2"), codex);
        }
    }

    @Test
    void theCountingHouseOpensAStallAndShowsTheMarket() {
        try (Started s = realms()) {
            open(s, 7);
            click(s, "New stall…");
            // A stall is raised on a chest the player placed and looks at (a host line still to come).
            s.run("alice type Smithy", "alice key enter", "tick 5");
            // No chest was placed, so the stall is refused, and the market below is empty.
            assertEquals("Look at a chest or barrel you have placed.", s.told("alice"));
            open(s, 7);
            click(s, "Market");
            assertTrue(screen(s).contains("No stall has anything listed."));
        }
    }

    @Test
    void theRollSortsAndReadsAnotherRealmsChronicle() {
        try (Started s = realms()) {
            open(s, 9);
            click(s, "Renown");
            click(s, "Britannia");
            String roll = screen(s);
            // Sorted by renown, Britannia ranks second of the two realms; its entry shows its
            // renown.
            assertTrue(roll.contains("BRITANNIA @") && roll.contains("(rank 2 of 2)") && roll.contains("Renown:"), roll);
            click(s, "Chronicle");
            // Britannia's chronicle fits on one page.
            assertTrue(s.told("alice").startsWith("⌘ The Chronicle of Britannia (1/1)"));
        }
    }
}
