package com.draroza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;

/** Each page of the Chancery as alice reads and clicks it on her client: its links and plain buttons run their commands. */
class ChanceryPagesTest {

    /** alice's Avalon and bob's Britannia, seated inside the world's border; alice's client. */
    private static Started realms(String... more) {
        Started s = Started.client("alice");
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 1600 64 -12000").found("bob", "Britannia", "Londinium");
        s.run(more);
        return s.run("tick 40");
    }

    private static Realm avalon(Started s) {
        return RealmState.get(s.host().server()).realm("avalon");
    }

    /** One frame of alice's screen, as "text @X,Y" lines. */
    private static String screen(Started s) {
        return s.run("alice screen").told("alice screen");
    }

    /** Clicks the first text drawn on alice's screen that starts with {@code label}, then lets the answer come. */
    private static void click(Started s, String label) {
        for (String l : screen(s).split("\n")) {
            int at = l.lastIndexOf(" @");
            if (at > 0 && l.substring(0, at).replaceAll("§.", "").startsWith(label)) {
                String[] xy = l.substring(at + 2).split(",");
                s.run("alice click " + (Integer.parseInt(xy[0]) + 2) + " " + (Integer.parseInt(xy[1]) + 2), "tick 10");
                return;
            }
        }
        fail("'" + label + "' is not on the screen");
    }

    /** Opens the Chancery at the seal of page {@code page} (0 the court, 9 the roll). */
    private static void open(Started s, int page) {
        s.run("alice key J", "tick 5", "alice click 52 " + (40 + 21 * page), "tick 5");
    }

    @Test
    void theCourtsLinksAndButtons() {
        try (Started s = realms()) {
            open(s, 0);
            click(s, "title style");
            s.run("alice key enter");
            assertTrue(s.told("alice").contains("Your style: English, masculine"));

            open(s, 0);
            click(s, "Rename");
            s.run("alice type Lyonesse", "alice key enter");
            assertEquals("Realm renamed to Lyonesse.", s.told("alice"));

            open(s, 0);
            click(s, "Seal");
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
            assertTrue(s.told("carol").contains("Avalon"));

            click(s, "accept");
            assertTrue(avalon(s).members.containsKey(s.host().player("dave").m_20148_()));

            click(s, "New role…");
            s.run("alice type Marshal", "alice key enter", "tick 10");
            assertTrue(screen(s).contains("THE ROLE"));
        }
    }
}
