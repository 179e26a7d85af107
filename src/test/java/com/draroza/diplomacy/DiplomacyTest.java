package com.draroza.diplomacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.trade.Coins;
import com.draroza.war.Wars;

import net.minecraft.server.level.ServerPlayer;

/** Alliances, fealty, land charters and covenants, as the crowns of two realms work them. */
class DiplomacyTest {

    /** Two realms far apart: alice's Alba and bob's Brea. */
    private static Started twoRealms() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
        s.run("bob at 1600 64 -12000").found("bob", "Brea", "Breaton");
        s.told("alice");
        return s;
    }

    /** Brea sworn to Alba (the oath itself is tested by the homage tests). */
    private static void sworn(Started s) {
        Diplomacy.sealNow(RealmState.get(s.host().server()), realm(s, "alba"), realm(s, "brea"));
    }

    private static Realm realm(Started s, String id) {
        return RealmState.get(s.host().server()).realm(id);
    }

    @Test
    void allianceSealsOnlyWhenBothOfferAndBreakingItImposesATruce() {
        try (Started s = twoRealms()) {
            s.run("alice /realm ally offer Brea");
            assertFalse(Diplomacy.allied(realm(s, "alba"), realm(s, "brea")));
            s.run("bob /realm ally offer Alba", "alice /realm ally list");
            assertTrue(s.told("alice").contains("Sworn: Brea"));

            s.run("alice /realm ally break Brea");
            String told = s.told("bob");
            assertTrue(told.contains("Neither may march on the other for 48 hours"), told);
            assertTrue(realm(s, "alba").allies.isEmpty() && realm(s, "brea").allies.isEmpty());
            assertTrue(Wars.truceUntil(RealmState.get(s.host().server()), "alba", "brea") > System.currentTimeMillis());
        }
    }

    @Test
    void withdrawingAnUnansweredOfferImposesNoTruce() {
        try (Started s = twoRealms()) {
            s.run("alice /realm ally offer Brea", "alice /realm unally Brea");
            String told = s.told("bob");
            assertTrue(told.contains("Alba has withdrawn its offer of alliance."), told);
            assertFalse(told.contains("Neither may march"), told);
            assertEquals(0, Wars.truceUntil(RealmState.get(s.host().server()), "alba", "brea"));
        }
    }

    @Test
    void aMemberWithoutTheDiplomacyPowerCannotTreat() {
        try (Started s = twoRealms()) {
            s.run("carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Alba");
            s.told("carol");
            s.run("carol /realm ally offer Brea", "carol /realm land charter Brea");
            assertEquals("You lack the diplomacy power.\nYou lack the diplomacy power.", s.told("carol"));
            assertTrue(realm(s, "alba").allies.isEmpty() && realm(s, "alba").trusted.isEmpty());
        }
    }

    @Test
    void aVassalCannotTakeVassalsAndTheLiegeMayReleaseIt() {
        try (Started s = twoRealms()) {
            s.run("carol at 3200 64 -12000").found("carol", "Cair", "Cairton");
            sworn(s);
            s.run("bob /realm fealty demand Cair");
            assertTrue(s.told("bob").endsWith("You are a vassal yourself — you cannot take vassals."));

            s.run("alice /realm release Brea");
            assertTrue(realm(s, "brea").isSovereign());
            assertFalse(realm(s, "alba").vassals.contains("brea"));
        }
    }

    @Test
    void aCovenantTakesInOnlyTheRealmItSummoned() {
        try (Started s = twoRealms()) {
            s.run("carol at 3200 64 -12000").found("carol", "Cair", "Cairton");
            s.run("alice /realm covenant found Iron League", "bob /realm covenant accept Iron League");
            assertTrue(s.told("bob").endsWith("Iron League has not invited you."));
            assertEquals(1, Covenant.byName(RealmState.get(s.host().server()), "Iron League").members.size());

            s.run("alice /realm covenant summon Brea", "bob /realm covenant accept Iron League");
            assertTrue(s.told("carol").contains("Brea has joined the Iron League."));
            assertTrue(Covenant.byName(RealmState.get(s.host().server()), "Iron League").members.contains("brea"));
        }
    }

    @Test
    void aSubjugatedVassalsRansomIsHeldUntilTheLiegeAnswers() {
        try (Started s = twoRealms()) {
            sworn(s);
            s.run("bob give lithiccoins:coin/bust/gold 20", "alice give lithiccoins:coin/bust/gold 0");
            realm(s, "brea").forcedVassal = true;      // as a lost war leaves it
            ServerPlayer bob = s.host().player("bob"), alice = s.host().player("alice");

            s.run("bob /realm terms offer 16");
            assertEquals(4 * 512, Coins.purse(bob));
            s.run("alice /realm terms decline");
            assertEquals(20 * 512, Coins.purse(bob));
            assertEquals("alba", realm(s, "brea").liege);

            s.run("bob /realm terms offer 16", "alice /realm terms accept");
            assertTrue(realm(s, "brea").isSovereign());
            assertEquals(16 * 512, Coins.purse(alice));
            assertEquals(4 * 512, Coins.purse(bob));
        }
    }

    @Test
    void alliesCannotStrikeEachOtherOutsideAWar() {
        try (Started s = twoRealms()) {
            s.run("bob hit alice 4");
            ServerPlayer alice = s.host().player("alice");
            assertEquals(16.0F, alice.m_21223_());

            s.run("alice /realm ally offer Brea", "bob /realm ally offer Alba");
            s.told("bob");
            s.run("bob hit alice 4");
            assertEquals(16.0F, alice.m_21223_());
            assertTrue(s.told("bob").contains("They are sworn allies of your realm."));
        }
    }

    @Test
    void homageIsSwornKneelingAtTheLiegesSeatAndLapsesIfTheKneelerLeaves() {
        try (Started s = twoRealms()) {
            // A minute's sweep marks Alba's members as seen; a realm nobody was seen in swears without ceremony.
            s.run("tick 1200", "alice /realm fealty demand Brea", "bob /realm fealty accept Alba");
            assertTrue(s.told("bob").endsWith("Homage is sworn at the seat of the liege. Go to Albaton and swear it there."));

            s.run("bob at 0 64 -12000", "bob /realm fealty accept Alba", "bob at 1600 64 -12000", "tick 10");
            String told = s.told("bob");
            assertTrue(told.contains("You kneel in Albaton. Hold, and do not rise.") && told.endsWith("You left the seat. The oath lapses."), told);
            assertTrue(realm(s, "brea").isSovereign());
        }
    }

    @Test
    void homageHeldLongEnoughBindsTheVassalForGoodAndAFreshOathCannotBeRenounced() {
        long hold = DrarozaConfig.HOMAGE_HOLD_MS;
        try (Started s = twoRealms()) {
            DrarozaConfig.HOMAGE_HOLD_MS = 0;
            s.run("tick 1200", "alice /realm fealty demand Brea", "bob at 0 64 -12000", "bob /realm fealty accept Alba");
            s.run("bob sneak on", "tick 10");
            assertTrue(s.told("alice").contains("Brea knelt in Albaton and swore fealty to Alba."));

            s.restart();
            assertEquals("alba", realm(s, "brea").liege);
            assertTrue(realm(s, "alba").vassals.contains("brea"));
            s.run("bob /realm renounce");
            assertTrue(s.told("bob").contains("Your oath is too fresh to renounce."));
            assertEquals("alba", realm(s, "brea").liege);
        } finally {
            DrarozaConfig.HOMAGE_HOLD_MS = hold;
        }
    }
}
