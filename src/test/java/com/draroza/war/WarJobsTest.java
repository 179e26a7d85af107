package com.draroza.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;

/** A war from its declaration to its end, as the crowns of Avalon and Britannia fight it. */
class WarJobsTest {

    /** Avalon and Britannia, with the clocks short: no new-realm peace, no muster, a campaign that ends at once. */
    private static Started quickWar() {
        Started s = Started.avalonAndBritannia();
        DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
        DrarozaConfig.WAR_MUSTER_MS = 0;
        DrarozaConfig.WAR_CAMPAIGN_MS = 0;
        DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
        s.told("alice");
        return s;
    }

    /** Avalon declares on Britannia and the muster ends. */
    private static Started atWar() {
        Started s = quickWar();
        DrarozaConfig.WAR_CAMPAIGN_MS = 3_600_000;
        s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100");
        s.told("alice");
        return s;
    }

    private static Realm realm(Started s, String id) {
        return RealmState.get(s.host().server()).realm(id);
    }

    private static War war(Started s) {
        return RealmState.get(s.host().server()).wars.values().iterator().next();
    }

    @Test
    void aWarMustersCampaignsIsReckonedAtTheDeadlineAndTheHumbledPayTheirIndemnity() {
        try (Started s = quickWar()) {
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate",
                    "alice /realm war info");
            String told = s.told("alice");
            assertTrue(told.contains("War declared!") && told.contains("MUSTERING Avalon vs Britannia"), told);

            s.run("bob leave", "tick 100", "alice /realm war status");
            told = s.told("alice");
            assertTrue(told.contains("The muster is over") && told.contains("LIVE Avalon vs Britannia"), told);

            // Only Avalon takes the field; at the deadline it wins on default, but without Londinium
            // it has not earned subjugation, so Britannia is humbled instead.
            s.run("tick 100", "tick 100", "alice /realm war status");
            told = s.told("alice");
            assertTrue(told.contains("Britannia has been humbled by Avalon") && told.endsWith("Your realm is at peace."), told);
            assertTrue(realm(s, "britannia").isSovereign());

            s.run("bob /realm war pay", "bob give lithiccoins:coin/bust/gold 20", "bob /realm war pay");
            told = s.told("bob");
            assertTrue(told.contains("you do not have it") && told.contains("Britannia has paid its indemnity to Avalon"), told);
            assertEquals(0, realm(s, "britannia").humbledUntilMs);
            s.run("bob /realm war pay");
            assertTrue(s.told("bob").contains("Britannia owes no indemnity."));
        }
    }
}
