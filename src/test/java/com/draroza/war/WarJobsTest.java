/*
 * Drives whole wars between Avalon and Britannia through scripted commands, asserting on what
 * players are told and on the saved realm and war state. The helpers build on each other: quickWar
 * founds both realms and shortens the clocks, declare posts the bond and declares, and atWar ticks
 * past the muster. realm and war read straight from the server's RealmState. The DrarozaConfig
 * values are static fields, so a value a test sets stays set for the rest of that test. A test
 * that needs another setting, such as a zero campaign length, changes it before the tick that
 * should see it.
 */
package com.draroza.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;

/** A war from its declaration to its end, as the crowns of Avalon and Britannia fight it. */
class WarJobsTest {

    /**
     * Alice's Avalon (Camelot) and bob's Britannia (Londinium) 3000 blocks apart inside the world's border, with
     * the clocks short: no new-realm peace, no muster, a field proven in a moment.
     */
    private static Started quickWar() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
        DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
        DrarozaConfig.WAR_MUSTER_MS = 0;
        DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
        // Reading alice's messages clears the founding chatter, so callers check only what
        // follows.
        s.told("alice");
        return s;
    }

    /** Alice, with the bond in hand, declares a war of subjugation on Britannia. */
    private static Started declare(Started s) {
        // The 4 gold busts are given on every call, so each repeated declaration starts with the
        // bond in hand. The council test calls this four times.
        return s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate");
    }

    /** Avalon at war with Britannia, the muster over. */
    private static Started atWar() {
        // One tick 100 ends the muster because quickWar set it to zero with a 1 ms proof. Alice's
        // messages are then read so callers start clean.
        Started s = declare(quickWar()).run("tick 100");
        s.told("alice");
        return s;
    }

    /** {@code player} founds {@code name} at x, z and Avalon and it swear alliance. */
    private static void alliedRealm(Started s, String player, String name, int x, int z) {
        // The capital's name is the realm's name plus ton, so Cornwall's is Cornwallton.
        s.run(player + " at " + x + " 64 " + z).found(player, name, name + "ton");
        // The alliance is sworn by an offer from each side.
        s.run("alice /realm ally offer " + name, player + " /realm ally offer Avalon");
    }

    private static Realm realm(Started s, String id) {
        // Ids are lowercase realm names, such as britannia or avalon.
        return RealmState.get(s.host().server()).realm(id);
    }

    private static War war(Started s) {
        // Returns the first war in the map. Each caller in this class uses it only while one war
        // exists. With no war, the iterator's next throws NoSuchElementException.
        return RealmState.get(s.host().server()).wars.values().iterator().next();
    }

    @Test
    void aWarMustersCampaignsIsReckonedAtTheDeadlineAndTheHumbledPayTheirIndemnity() {
        try (Started s = quickWar()) {
            // A zero campaign length makes the deadline fall due on the ticks below.
            DrarozaConfig.WAR_CAMPAIGN_MS = 0;
            declare(s).run("alice /realm war info");
            String told = s.told("alice");
            assertTrue(told.contains("War declared!") && told.contains("MUSTERING Avalon vs Britannia"), told);

            // With bob gone, only Avalon can take the field.
            s.run("bob leave", "tick 100", "alice /realm war status");
            told = s.told("alice");
            assertTrue(told.contains("The muster is over") && told.contains("LIVE Avalon vs Britannia"), told);

            // Only Avalon takes the field; at the deadline it wins on default, but without Londinium
            // it has not earned subjugation, so Britannia is humbled instead.
            s.run("tick 100", "tick 100", "alice /realm war status");
            told = s.told("alice");
            assertTrue(told.contains("Britannia has been humbled by Avalon") && told.endsWith("Your realm is at peace."), told);
            assertTrue(realm(s, "britannia").isSovereign());

            // The first pay fails with no coin in bob's hand. After 20 gold busts the second pay
            // settles the debt, and the third finds nothing owed.
            s.run("bob /realm war pay", "bob give lithiccoins:coin/bust/gold 20", "bob /realm war pay");
            told = s.told("bob");
            assertTrue(told.contains("you do not have it") && told.contains("Britannia has paid its indemnity to Avalon"), told);
            // A paid indemnity sets humbledUntilMs back to 0.
            assertEquals(0, realm(s, "britannia").humbledUntilMs);
            s.run("bob /realm war pay");
            assertTrue(s.told("bob").contains("Britannia owes no indemnity."));
        }
    }

    @Test
    void termsAreBoughtWithDominanceAndAnAcceptedPeaceLeavesATruce() {
        try (Started s = declare(quickWar())) {
            // Before any tick the war is still mustering, so a parley is refused as no active
            // campaign.
            s.run("bob /realm war parley");
            assertTrue(s.told("bob").endsWith("Your realm is not in an active campaign."));

            // With a score of 0, a hostage asking 20 is refused, and the reply states both
            // numbers.
            s.run("tick 100", "alice /realm war parley terms", "alice /realm war parley hostage bob");
            String told = s.told("alice");
            assertTrue(told.contains("This war has earned you 0 to ask with")
                    && told.endsWith("That is more than this war has earned you. You may spend 0 and are asking 20."), told);

            war(s).score = DrarozaConfig.WAR_DECISION_MARGIN / 2;   // as a won skirmish leaves it
            // Declining spends the offer, so the accept that follows finds nothing to accept.
            s.run("alice /realm war parley hostage bob", "bob /realm war decline", "bob /realm war accept");
            assertTrue(s.told("bob").endsWith("You reject their terms. The war goes on.\nNobody has offered terms."));
            // The offer just made starts the parley cooldown, so a new one is turned away until
            // PARLEY_COOLDOWN_MS is zeroed below.
            s.run("alice /realm war parley hostage bob");
            assertTrue(s.told("alice").endsWith("Your heralds have only just returned. Wait before offering terms again."));

            DrarozaConfig.PARLEY_COOLDOWN_MS = 0;
            s.run("alice /realm war parley hostage bob", "bob /realm war accept");
            told = s.told("bob");
            assertTrue(told.contains("Avalon offers peace, and asks") && told.contains("Peace between Avalon and Britannia"), told);
            // The hostage record for bob begins with avalon, then britannia.
            assertTrue(RealmState.get(s.host().server()).hostages.get(s.host().player("bob").m_20148_().toString()).startsWith("avalon|britannia|"));

            // Declaring again right after peace runs into the truce. Either 11 or 12 hours passes,
            // so the check does not depend on how the remainder is rounded.
            declare(s);
            told = s.told("alice");
            assertTrue(told.contains("A truce with Britannia holds for another 11 hours.")
                    || told.contains("A truce with Britannia holds for another 12 hours."), told);
        }
    }

    @Test
    void anAttackerWhoCapitulatesUnfoughtForfeitsItsBond() {
        try (Started s = atWar()) {
            // Capitulate only asks for confirmation; the war stays active until surrender confirms
            // it.
            s.run("alice /realm war capitulate");
            assertTrue(s.told("alice").contains("CAPITULATE? This ends the war and grants Britannia their goal"));
            assertTrue(war(s).isActive());

            // Avalon never fought, so its bond goes to Britannia, the outcome reads defender, and
            // Avalon is forsworn for a time.
            s.run("alice /realm surrender");
            assertTrue(s.told("bob").contains("Avalon declared war and never came. Their bond passes to Britannia."));
            assertEquals("defender", war(s).outcome);
            assertTrue(realm(s, "avalon").forswornUntilMs > System.currentTimeMillis());
        }
    }

    @Test
    void theSideBehindIsNotToldItHasEnoughAndAConfirmArmedOnOneFoeSurrendersNoOtherWar() {
        try (Started s = atWar()) {
            War britannia = war(s);
            // A score of minus the margin puts the defender at the decision line, so only bob, on
            // the side ahead, sees (enough).
            britannia.score = -Wars.marginOf(britannia);
            s.run("alice /realm war status");
            assertFalse(s.told("alice").contains("(enough)"));
            s.run("bob /realm war status");
            assertTrue(s.told("bob").contains("(enough)"));

            s.run("carol at -3000 64 -12000").found("carol", "Cornwall", "Tintagel");
            // A second war, on Cornwall, gives alice two foes.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Cornwall subjugate", "tick 100");
            s.told("alice");
            // Surrender Britannia arms a confirmation for that war only. Surrender Cornwall
            // therefore ends nothing and gets the /surrender hint, and every war stays active.
            s.run("alice /realm surrender Britannia", "alice /realm surrender Cornwall");
            assertTrue(s.told("alice").endsWith("(If you meant to yield yourself in a fight, that is /surrender.)"));
            assertTrue(RealmState.get(s.host().server()).wars.values().stream().allMatch(War::isActive));
        }
    }

    @Test
    void alliesAnswerTheCallAndOneWhoRefusesIsBrandedAnOathbreaker() {
        try (Started s = atWar()) {
            alliedRealm(s, "carol", "Cornwall", -3000, -12000);
            s.run("dave at 0 64 -15000").found("dave", "Dumnonia", "Isca");
            s.told("alice");
            // Dumnonia has no alliance with Avalon yet, so the summons is refused.
            s.run("alice /realm war summon Dumnonia");
            String told = s.told("alice");
            assertTrue(told.endsWith("Dumnonia is not sworn to you."), told);

            // Both allies are summoned; carol answers and dave is left to refuse.
            s.run("alice /realm ally offer Dumnonia", "dave /realm ally offer Avalon",
                    "alice /realm war summon Cornwall", "alice /realm war summon Dumnonia",
                    "carol /realm war join", "carol /realm war status");
            told = s.told("carol");
            assertTrue(told.contains("Avalon calls Cornwall to arms") && told.contains("Cornwall answers the call")
                    && told.contains("(you fight as an ally of Avalon)"), told);
            // Refusing brands Dumnonia forsworn, keeps it out of atkAllies and breaks its alliance
            // with Avalon.
            s.run("dave /realm war refuse");
            told = s.told("dave");
            assertTrue(told.contains("your realm is branded an oathbreaker"), told);
            assertTrue(war(s).atkAllies.contains("cornwall") && !war(s).atkAllies.contains("dumnonia"));
            assertTrue(realm(s, "dumnonia").forswornUntilMs > System.currentTimeMillis());
            assertTrue(!realm(s, "avalon").allies.contains("dumnonia"));

            // After the refusal dave has no summons left, so there is nothing to join.
            s.run("dave /realm war join");
            assertEquals("Nobody has called you to arms.", s.told("dave"));
        }
    }

    @Test
    void aCouncilThatRefusesIsNotRecalledAndOneThatAssentsLetsTheCrownDeclare() {
        try (Started s = quickWar()) {
            // Carol joins and becomes a Marshal holding declare_war, so Avalon has a second member
            // for its council.
            s.run("carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Avalon",
                    "alice /realm role found Marshal", "alice /realm role grant Marshal declare_war",
                    "alice /realm role appoint Marshal carol", "tick 1200");
            // With a minimum size of 2, alice and carol make a council, so a declaration first
            // summons it.
            DrarozaConfig.COUNCIL_MIN_SIZE = 2;
            s.told("carol");
            // Both members decline, and the refusal bars the council from being recalled for a
            // while.
            declare(s).run("alice /realm council decline", "carol /realm council decline");
            String told = s.told("carol");
            assertTrue(told.contains("The council of Avalon is summoned") && told.contains("The council will not have this war"), told);
            declare(s);
            assertTrue(s.told("alice").contains("Your council refused this war. It will not be recalled for"));

            realm(s, "avalon").councilBarredUntilMs = 0;   // the bar runs out
            // Once both accept, the council has only assented; the following declare is the one
            // that declares war.
            declare(s).run("alice /realm council accept", "carol /realm council accept");
            assertTrue(s.told("carol").contains("The council assents"));
            declare(s);
            assertTrue(s.told("alice").contains("War declared!"));
        }
    }

    @Test
    void aVassalThatRisesAndHoldsTheFieldWinsItsIndependence() {
        try (Started s = quickWar()) {
            DrarozaConfig.WAR_CAMPAIGN_MS = 0;
            // Bob swears fealty and alice accepts, making Britannia Avalon's vassal.
            s.run("bob /realm fealty swear Avalon", "alice /realm fealty accept Britannia");
            assertEquals("avalon", realm(s, "britannia").liege);
            s.told("bob");
            s.run("bob /realm rebel");
            assertTrue(s.told("bob").contains("You have raised the banner of independence!"));

            // With alice gone only Britannia holds the field, and three ticks with a zero campaign
            // length reach the deadline.
            s.run("alice leave", "tick 100", "tick 100", "tick 100");
            assertTrue(s.told("bob").contains("Britannia has won its independence from Avalon!"));
            assertTrue(realm(s, "britannia").isSovereign());
            assertTrue(!realm(s, "avalon").vassals.contains("britannia"));
        }
    }

    @Test
    void aVassalWhoseRisingIsCrushedOrWhoRefusesItsLiegesSummonsLiesOpenToConquest() {
        try (Started s = quickWar()) {
            DrarozaConfig.WAR_CAMPAIGN_MS = 0;
            // The reverse of the test above: bob leaves, the rising is crushed, and Britannia
            // stays bound but open to a conquest declaration.
            s.run("bob /realm fealty swear Avalon", "alice /realm fealty accept Britannia", "bob /realm rebel",
                    "bob leave", "tick 100", "tick 100", "tick 100");
            assertTrue(s.told("alice").contains("Britannia's rebellion has been crushed by Avalon."));
            assertEquals("avalon", realm(s, "britannia").liege);
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia conquest");
            assertTrue(s.told("alice").contains("War declared!"));
        }
        try (Started s = quickWar()) {
            s.run("carol at -3000 64 -12000").found("carol", "Cornwall", "Tintagel");
            s.run("bob /realm fealty swear Avalon", "alice /realm fealty accept Britannia",
                    "alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Cornwall subjugate");
            s.told("bob");
            s.run("alice /realm war summon Britannia");
            assertTrue(s.told("bob").contains("Your liege summons you. An open refusal is felony"));
            s.run("bob /realm war refuse", "alice give lithiccoins:coin/bust/gold 4",
                    "alice /realm war declare Britannia conquest");
            assertTrue(s.told("alice").contains("War declared!"));
        }
    }

    @Test
    void aSiegeIsNoticedTheGroundScoresAndAHeldCapitalFallsAfterTheNotice() {
        try (Started s = atWar()) {
            DrarozaConfig.CAPTURE_MIN_CAP_INDEX = 0;   // a hamlet may be besieged
            // Bob stands 1200 blocks south of Londinium while alice stands on it; tick 20 gives
            // notice of siege.
            s.run("bob at 3000 64 -10800", "alice at 3000 64 -12000", "tick 20");
            String told = s.told("alice");
            assertTrue(told.contains("Notice of siege is given at Londinium."), told);
            s.run("tick 100", "tick 100");
            told = s.told("alice");
            // The meter still reads 0:00 of 20:00 while the notice runs, though occupation already
            // adds to the score.
            assertTrue(told.contains("Taking the capital Londinium: 0:00 / 20:00 — hold the town square."), told);
            assertTrue(war(s).score > 0, "occupation scores");
            assertEquals(0, war(s).atkCapHoldMs);   // the walls hold until the notice runs out

            // No notice, one attacker and a 1 ms hold let alice take the capital on the next
            // ticks, which makes Britannia Avalon's vassal.
            DrarozaConfig.SIEGE_NOTICE_MS = 0;
            DrarozaConfig.CAPTURE_MIN_ATTACKERS = 1;
            DrarozaConfig.CAPTURE_HOLD_MS = 1;
            s.run("tick 100", "tick 100");
            told = s.told("bob");
            assertTrue(told.contains("The walls of Londinium are open") && told.contains("Avalon has taken Londinium, the capital of Britannia!"), told);
            assertEquals("avalon", realm(s, "britannia").liege);
        }
    }

    @Test
    void aCapitalNobodyBesiegesShowsNoMeterWhileATownIsHeld() {
        try (Started s = quickWar()) {
            DrarozaConfig.CAPTURE_MIN_CAP_INDEX = 0;   // a hamlet may be besieged
            // Dunwich is founded 400 blocks east of Londinium once bob has been given lumber and
            // cobblestone.
            s.run("bob at 3400 64 -12000", "bob give tfc:wood/lumber/oak 32", "bob give minecraft:cobblestone 32",
                    "bob /realm town found Dunwich");
            // Blocks go down in rows of ten from x 3395 to 3404, one row further south every ten:
            // block 13 lands at 3398, -12004.
            for (int i = 0; i < DrarozaConfig.COLONY_ESTABLISH_BLOCKS; i++)
                s.run("bob place minecraft:cobblestone " + (3395 + i % 10) + " 65 " + (-12005 + i / 10));
            // Bob stands on his capital and alice on Dunwich, so only the town has an attacker
            // present.
            declare(s).run("tick 100", "bob at 3000 64 -12000", "alice at 3400 64 -12000");
            DrarozaConfig.SIEGE_NOTICE_MS = 0;
            DrarozaConfig.CAPTURE_MIN_ATTACKERS = 1;
            s.run("tick 100", "tick 100");
            s.told("alice");
            s.run("alice /realm siege");
            String told = s.told("alice");
            // Dunwich's square at z -11992 lies 8 blocks south of alice at -12000, and her hold
            // reads 0:00 after two ticks.
            assertTrue(told.contains("• Take Dunwich (Britannia, 8 blocks south, square at 3400 -11992): your hold 0:00"), told);
            // Nobody stands at either capital: neither shows the town's hold.
            for (String line : told.split("\n"))
                if (line.contains("the capital")) assertTrue(line.endsWith("not begun") || line.endsWith("untouched"), line);
        }
    }

    @Test
    void aTownTakenInTheWarReturnsToItsRealmAtAWhitePeace() {
        try (Started s = quickWar()) {
            s.run("bob at 3400 64 -12000", "bob give tfc:wood/lumber/oak 32", "bob give minecraft:cobblestone 32",
                    "bob /realm town found Dunwich");
            // Dunwich is Britannia's only settlement here, and the same object is followed as it
            // changes hands.
            com.draroza.realm.Settlement dunwich = realm(s, "britannia").settlements.get(0);
            // Bob builds the colony up until it takes root.
            for (int i = 0; i < DrarozaConfig.COLONY_ESTABLISH_BLOCKS; i++)
                s.run("bob place minecraft:cobblestone " + (3395 + i % 10) + " 65 " + (-12005 + i / 10));
            assertTrue(dunwich.validated);
            declare(s).run("tick 100", "bob at 3000 64 -12000", "alice at 3400 64 -12000");
            DrarozaConfig.SIEGE_NOTICE_MS = 0;
            DrarozaConfig.CAPTURE_MIN_ATTACKERS = 1;
            DrarozaConfig.CAPTURE_HOLD_MS = 1;
            s.told("bob");
            // The 1 ms hold lets the town fall within these ticks while the war goes on.
            s.run("tick 100", "tick 100", "tick 100");
            String told = s.told("bob");
            assertTrue(told.contains("Dunwich has fallen to Avalon"), told);
            assertTrue(realm(s, "avalon").settlements.contains(dunwich) && war(s).isActive());

            // A parley with no terms asks nothing. Once it is accepted, Dunwich goes back to
            // Britannia and Avalon is left with no settlement.
            s.run("alice /realm war parley", "bob /realm war accept");
            assertTrue(realm(s, "britannia").settlements.contains(dunwich));
            assertTrue(realm(s, "avalon").settlements.isEmpty());
        }
    }
}
