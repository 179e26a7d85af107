/*
 * Drives alice's client through the Chancery book and checks that each action reached the server's
 * realm state. In the book, binding or destructive buttons open a plate that acts only while its
 * hold button stays down. Helpers click on-screen text by its label, hold the open plate for two
 * seconds, and open the book to a page by clicking that page's seal in a fixed column. A few ticks
 * follow each step so the server's answer arrives before the assertions. Town buttons that need a
 * rooted colony, and counting-house stalls that need a placed chest, are covered too.
 */
package com.draroza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.client.ChanceryScreen;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;

import net.minecraft.client.Minecraft;

/** The Chancery's hold-to-confirm plates, and the towns' and counting house's buttons that wanted tags or a chest. */
class ChanceryHoldTest {

    /** alice's Avalon and bob's Britannia, seated inside the world's border; alice's client. */
    private static Started realms(String... more) {
        // The client is started as alice; bob's realm is founded 1600 blocks east, apart from
        // Avalon.
        Started s = Started.client("alice");
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 1600 64 -12000").found("bob", "Britannia", "Londinium");
        // Extra setup commands run once both realms exist, and 40 ticks pass before the test
        // begins.
        s.run(more);
        return s.run("tick 40");
    }

    private static Realm realm(Started s, String id) {
        return RealmState.get(s.host().server()).realm(id);
    }

    private static void click(Started s, String label) {
        // s.at gives the screen position of the label's text, which the click command then uses.
        s.run("alice click " + s.at("alice", label), "tick 10");
    }

    /** Holds the open plate's button down for its two seconds. */
    private static void hold(Started s) {
        // The button is found by its "Hold: " prefix and held for 2 seconds; ten ticks then let
        // the action reach the server.
        s.run("alice hold " + s.at("alice", "Hold: ") + " 2", "tick 10");
    }

    /** Opens the Chancery at the seal of page {@code page} (0 the court, 9 the roll). */
    private static void open(Started s, int page) {
        // J is pressed only when no ChanceryScreen is showing, so calling open on an open book
        // just turns the page.
        if (!(Minecraft.m_91087_().f_91080_ instanceof ChanceryScreen)) s.run("alice key J", "tick 5");
        // Seals sit at x 52, 21 pixels apart from y 40: page 4 is at y 124 and page 9 at y 229.
        s.run("alice click 52 " + (40 + 21 * page), "tick 5");
    }

    @Test
    void heldPlatesBanishAMemberAndDeleteARole() {
        try (Started s = realms("carol at 20 64 -12000", "alice /realm invite carol", "carol /realm join Avalon")) {
            open(s, 1);
            click(s, "New role…");
            // The typed name goes to the role field; enter creates the role, which the Delete
            // plate below then removes.
            s.run("alice type Marshal", "alice key enter", "tick 10");
            click(s, "Delete");
            hold(s);
            assertFalse(realm(s, "avalon").roles.containsKey("Marshal"));

            click(s, "carol");
            click(s, "Banish");
            hold(s);
            // Banishing removes carol's UUID from Avalon's members.
            assertFalse(realm(s, "avalon").members.containsKey(s.host().player("carol").m_20148_()));
        }
    }

    @Test
    void heldPlatesSwearFealtyAndSendAnEnvoy() {
        try (Started s = realms()) {
            open(s, 4);
            click(s, "Swear");
            click(s, "Britannia");
            hold(s);
            // The oath is stored as an offer under the key "britannia:avalon" with the value
            // "avalon".
            assertEquals("avalon", RealmState.get(s.host().server()).vassalOffers.get("britannia:avalon"));

            open(s, 9);
            click(s, "Britannia");
            click(s, "Envoy…");
            hold(s);
            // The held envoy plate makes Britannia an ally at once.
            assertTrue(realm(s, "avalon").allies.contains("britannia"));
        }
    }

    @Test
    void aHeldYieldEndsTheWar() {
        try (Started s = realms()) {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            // With protection and muster time zeroed, bob's war starts at once; 100 ticks pass
            // before alice yields.
            s.run("bob give lithiccoins:coin/bust/gold 4", "bob /realm war declare Avalon subjugate", "tick 100");
            open(s, 5);
            click(s, "Yield");
            hold(s);
            assertTrue(s.told("alice").contains("Your realm has surrendered. The war is ended."));
        }
    }

    @Test
    void aRootedTownIsSealedGivenAStewardAndMadeTheCapital() {
        try (Started s = realms("carol at 20 64 -12000", "alice /realm invite carol", "carol /realm join Avalon",
                "alice at 400 64 -12000", "alice give tfc:wood/lumber/oak 32", "alice give minecraft:cobblestone 32",
                "alice /realm town found Dun")) {
            // Lowered after Dun exists, so the two placed blocks root the colony.
            DrarozaConfig.COLONY_ESTABLISH_BLOCKS = 2;
            s.run("alice place minecraft:cobblestone 402 64 -11998", "alice place minecraft:cobblestone 403 64 -11998");
            assertTrue(s.told("alice").contains("The colony of Dun has taken root"));
            open(s, 3);
            click(s, "Dun");
            click(s, "Seal");
            // Dun is Avalon's only settlement, since the capital is kept outside this list, so it
            // sits at index 0.
            assertTrue(realm(s, "avalon").settlements.get(0).sealed);
            click(s, "Steward…");
            click(s, "carol");
            assertEquals("carol", realm(s, "avalon").settlements.get(0).governorName);
            // Labels match by prefix, so "Make capit" finds the Make capital button.
            click(s, "Make capit");
            hold(s);
            assertEquals("Dun", realm(s, "avalon").capital.name);
        }
    }

    @Test
    void theCountingHouseOpensStocksAndClosesAStallAndTradesAtAnother() {
        // The chest by alice's feet and five loaves are set up for the stall.
        try (Started s = realms("alice place minecraft:chest 0 65 -11998", "alice give minecraft:bread 5")) {
            open(s, 7);
            click(s, "New stall…");
            s.run("alice type Smithy", "alice key enter", "tick 5");
            assertTrue(s.told("alice").contains("Stall Smithy is open."));
            open(s, 7);
            click(s, "Stock");
            // "1 silver" sets the price; the stock of 5 shows all of alice's loaves went in.
            s.run("alice type 1 silver", "alice key enter", "tick 5");
            assertEquals(5, RealmState.get(s.host().server()).shops.values().iterator().next().offers.get(0).stock);
            open(s, 7);
            click(s, "Close");
            hold(s);
            // Closing the only stall leaves the server with no shops.
            assertTrue(RealmState.get(s.host().server()).shops.isEmpty());

            // At bob's stall in Britannia, alice buys a loaf and sells him a hide.
            s.run("bob place minecraft:chest 1600 65 -11998", "bob /shop create Bakery", "bob give minecraft:bread 3",
                    "bob /shop offer 1 silver", "bob give lithiccoins:coin/bust/silver 1",
                    "bob /shop request minecraft:leather 1 1 silver", "bob /shop fund 1 silver",
                    "alice at 1600 64 -12000", "alice give lithiccoins:coin/bust/silver 1", "alice give minecraft:leather 1");
            s.told("alice");
            // The book is closed and opened again where she stands now.
            s.run("alice key escape");
            open(s, 7);
            click(s, "This stall");
            click(s, "buy");
            assertEquals("Bought 1x bread for 1 silver.", s.told("alice"));
            click(s, "sell");
            // startsWith, because the sale answer has more after its first line.
            assertTrue(s.told("alice").startsWith("Sold 1x leather for 1 silver."));
        }
    }
}
