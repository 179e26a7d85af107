/*
 * Exercises alliances, truces, fealty and homage, covenants, charters and a vassal's ransom
 * between realms founded through the Started harness. twoRealms founds Alba and Brea 1600 blocks
 * apart along x, sworn binds Brea to Alba in one step, and realm reads a realm from RealmState by
 * id. The checks read chat through told and realm fields such as allies, liege, vassals and
 * forcedVassal. Some tests change DrarozaConfig or the tuning file and restart the server.
 */
package com.draroza.diplomacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.trade.Coins;
import com.draroza.war.Wars;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Alliances, fealty, land charters and covenants, as the crowns of two realms work them. */
class DiplomacyTest {

    /** Two realms far apart: alice's Alba and bob's Brea. */
    private static Started twoRealms() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
        s.run("bob at 1600 64 -12000").found("bob", "Brea", "Breaton");
        // Only alice's founding chat is drained; bob's is left in place.
        s.told("alice");
        return s;
    }

    /** Brea swears fealty to Alba; nobody of Alba was seen yet, so it binds without the homage (tested below). */
    private static void sworn(Started s) {
        s.run("bob /realm fealty swear Alba", "alice /realm fealty accept Brea");
    }

    private static Realm realm(Started s, String id) {
        // Ids are the realm names in lower case, as with "alba", and each call reads the current
        // saved state afresh.
        return RealmState.get(s.host().server()).realm(id);
    }

    @Test
    void allianceSealsOnlyWhenBothOfferAndBreakingItImposesATruce() {
        try (Started s = twoRealms()) {
            s.run("alice /realm ally offer Brea");
            // One offer alone leaves the realms unallied.
            assertFalse(Diplomacy.allied(realm(s, "alba"), realm(s, "brea")));
            s.run("bob /realm ally offer Alba", "alice /realm ally list");
            assertTrue(s.told("alice").contains("Sworn: Brea"));

            s.run("alice /realm ally break Brea");
            String told = s.told("bob");
            assertTrue(told.contains("Neither may march on the other for 48 hours"), told);
            assertTrue(realm(s, "alba").allies.isEmpty() && realm(s, "brea").allies.isEmpty());
            // truceUntil gives the truce's end time in ms, and after the break it lies in the
            // future.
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
            // No alliance was sealed, so no truce is recorded and truceUntil gives 0.
            assertEquals(0, Wars.truceUntil(RealmState.get(s.host().server()), "alba", "brea"));
        }
    }

    @Test
    void aMemberWithoutTheDiplomacyPowerCannotTreat() {
        try (Started s = twoRealms()) {
            // carol joins Alba as a plain member, without the diplomacy power.
            s.run("carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Alba");
            s.told("carol");
            s.run("carol /realm ally offer Brea", "carol /realm land charter Brea");
            // Both the alliance offer and the charter are refused with the same line, and neither
            // list changes.
            assertEquals("You lack the diplomacy power.\nYou lack the diplomacy power.", s.told("carol"));
            assertTrue(realm(s, "alba").allies.isEmpty() && realm(s, "alba").trusted.isEmpty());
        }
    }

    @Test
    void aVassalCannotTakeVassalsAndTheLiegeMayReleaseIt() {
        try (Started s = twoRealms()) {
            s.run("carol at 3200 64 -12000").found("carol", "Cair", "Cairton");
            sworn(s);
            // Brea is now a vassal, so its demand of fealty from Cair is refused.
            s.run("bob /realm fealty demand Cair");
            assertTrue(s.told("bob").endsWith("You are a vassal yourself — you cannot take vassals."));

            s.run("alice /realm release Brea");
            assertTrue(realm(s, "brea").isSovereign());
            assertFalse(realm(s, "alba").vassals.contains("brea"));
        }
    }

    @Test
    void aFealtyOfferLeftPastItsTimeIsNotHonoured() {
        try (Started s = twoRealms()) {
            s.run("bob /realm fealty swear Alba");
            // Every pending offer's time is set to 0, so Brea's oath has lapsed by the time Alba
            // demands fealty.
            RealmState.get(s.host().server()).vassalOfferMs.replaceAll((k, v) -> 0L);
            s.run("alice /realm fealty demand Brea");
            // The later demand does not complete the expired oath, so Brea stays sovereign.
            assertTrue(realm(s, "brea").isSovereign());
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
    void aSubjugatedVassalsRansomIsHeldUntilTheLiegeAnswers() throws IOException {
        try (Started s = Started.server()) {
            // The owner's tuning file: no muster.
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json"), "{\"WAR_MUSTER_MS\": 0}");
            s.restart().run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            // Carol, steward of Alba's colony Dun, builds it up until it takes root and leads it away: her Free is
            // Alba's vassal by force, as a lost war leaves a realm, and stays one at the white peace ending its rising.
            s.run("carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Alba", "alice at 400 64 -12000",
                    "alice give tfc:wood/lumber/oak 32", "alice give minecraft:cobblestone 32", "alice /realm town found Dun",
                    "alice /realm governor set Dun carol");
            // Places COLONY_ESTABLISH_BLOCKS cobblestone in rows of ten: block i goes to x 395 + i
            // % 10 and z -12005 + i / 10. For example, i = 12 lands at 397, -12004.
            for (int i = 0; i < DrarozaConfig.COLONY_ESTABLISH_BLOCKS; i++)
                s.run("carol place minecraft:cobblestone " + (395 + i % 10) + " 65 " + (-12005 + i / 10));
            // The revolt founds Free; the parley that carol accepts ends the rising at white peace
            // with Free still a forced vassal. carol is then given 20 gold.
            s.run("carol /realm town revolt Free confirm", "tick 100", "alice /realm war parley", "carol /realm war accept",
                    "carol give lithiccoins:coin/bust/gold 20");
            assertTrue(realm(s, "free").forcedVassal);
            ServerPlayer carol = s.host().player("carol"), alice = s.host().player("alice");

            s.run("carol /realm terms offer 16");
            // Offering 16 takes 16 of her 20 gold from her purse at once, leaving 4 * 512.
            assertEquals(4 * 512, Coins.purse(carol));
            s.run("alice /realm terms decline");
            // Declining returns all 16, bringing her back to 20 * 512, and Free keeps its liege.
            assertEquals(20 * 512, Coins.purse(carol));
            assertEquals("alba", realm(s, "free").liege);

            // An offer left unanswered past its time is refunded when the next is made.
            s.run("carol /realm terms offer 16");
            // The pending offer is expired, so the next offer first refunds it. After the decline
            // her purse is back to 20 * 512.
            RealmState.get(s.host().server()).termsOffers.values().forEach(o -> o.expiresMs = 0);
            s.run("carol /realm terms offer 16", "alice /realm terms decline");
            assertEquals(20 * 512, Coins.purse(carol));

            s.run("carol /realm terms offer 16", "alice /realm terms accept");
            assertTrue(realm(s, "free").isSovereign());
            // On acceptance Free becomes sovereign, alice receives the 16 gold, and carol keeps 4.
            assertEquals(16 * 512, Coins.purse(alice));
            assertEquals(4 * 512, Coins.purse(carol));
        }
    }

    @Test
    void alliesCannotStrikeEachOtherOutsideAWar() {
        try (Started s = twoRealms()) {
            s.run("bob hit alice 4");
            ServerPlayer alice = s.host().player("alice");
            // Before any alliance the blow lands: 4 off alice's 20 leaves 16.
            assertEquals(16.0F, alice.m_21223_());

            s.run("alice /realm ally offer Brea", "bob /realm ally offer Alba");
            s.told("bob");
            s.run("bob hit alice 4");
            // The same blow after the alliance is blocked, so her health stays at 16.
            assertEquals(16.0F, alice.m_21223_());
            assertTrue(s.told("bob").contains("They are sworn allies of your realm."));
        }
    }

    @Test
    void anAllysManLandsNoBlowOnAnAlly() {
        try (Started s = Started.client("bob")) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            s.run("bob at 1600 64 -12000").found("bob", "Brea", "Breaton");
            // hire places a recruit for bob at x 1600, z -11999 and returns it, so alice's blow at
            // -11998 lands beside him.
            AbstractRecruitEntity man = s.hire("bob", 1600, -11999);
            // Struck by her, he turns on her; the realms swear alliance before he strikes back.
            s.run("alice at 1600 64 -11998", "alice hit " + man.m_19879_() + " 1", "alice /realm ally offer Brea",
                    "bob /realm ally offer Alba");
            s.told("bob");
            // One tick gives the man his turn to strike back, yet alice keeps her full 20 because
            // the alliance blocks the blow.
            s.run("tick 1");
            assertEquals(20.0F, s.host().player("alice").m_21223_());
            assertTrue(s.told("bob").contains("They are sworn allies of your realm."));
        }
    }

    @Test
    void homageIsSwornKneelingAtTheLiegesSeatAndLapsesIfTheKneelerLeaves() {
        try (Started s = twoRealms()) {
            // A minute's sweep marks Alba's members as seen; a realm nobody was seen in swears without ceremony.
            s.run("tick 1200", "alice /realm fealty demand Brea", "bob /realm fealty accept Alba");
            assertTrue(s.told("bob").endsWith("Homage is sworn at the seat of the liege. Go to Albaton and swear it there."));

            // bob accepts at Albaton and then leaves the seat, and within 10 ticks the oath
            // lapses.
            s.run("bob at 0 64 -12000", "bob /realm fealty accept Alba", "bob at 1600 64 -12000", "tick 10");
            String told = s.told("bob");
            assertTrue(told.contains("You kneel in Albaton. Hold, and do not rise.") && told.endsWith("You left the seat. The oath lapses."), told);
            assertTrue(realm(s, "brea").isSovereign());
        }
    }

    @Test
    void homageHeldLongEnoughBindsTheVassalForGoodAndAFreshOathCannotBeRenounced() {
        // The hold time is saved so finally can restore it. Set to 0, any kneel held over a tick
        // binds at once.
        long hold = DrarozaConfig.HOMAGE_HOLD_MS;
        try (Started s = twoRealms()) {
            DrarozaConfig.HOMAGE_HOLD_MS = 0;
            s.run("tick 1200", "alice /realm fealty demand Brea", "bob at 0 64 -12000", "bob /realm fealty accept Alba");
            // bob stays at the seat sneaking through 10 ticks, which completes the homage.
            s.run("bob sneak on", "tick 10");
            assertTrue(s.told("alice").contains("Brea knelt in Albaton and swore fealty to Alba."));

            // After the restart the bond must be read back from saved state.
            s.restart();
            assertEquals("alba", realm(s, "brea").liege);
            assertTrue(realm(s, "alba").vassals.contains("brea"));
            s.run("bob /realm renounce");
            // A fresh oath cannot be renounced, so the liege is unchanged.
            assertTrue(s.told("bob").contains("Your oath is too fresh to renounce."));
            assertEquals("alba", realm(s, "brea").liege);
        } finally {
            DrarozaConfig.HOMAGE_HOLD_MS = hold;
        }
    }
}
