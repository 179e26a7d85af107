/*
 * Founds three realms, has Avalon humble Britannia in a war that Britannia surrenders, and then
 * has Avalon sell its claim over Britannia to Cornwall. The test checks that only the creditor may
 * offer the claim and that the debtor may not buy it. It also checks that the price is refused
 * without the gold, and that paying moves the indemnity to the buyer.
 */
package com.draroza.diplomacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

/** A victor sells its claim over a humbled realm to a third crown, who pays the price it names. */
class ClaimSaleTest {

    @Test
    void aClaimOverTheHumbledIsSoldOnlyByItsCreditorAndPaidForOnAcceptance() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 1600 64 -12000").found("bob", "Britannia", "Londinium");
            s.run("carol at 3200 64 -12000").found("carol", "Cornwall", "Tintagel");
            // Britannia's founding is aged so war may be declared, the muster is ended at once,
            // and the surrender command is run twice before any terms are offered.
            s.run("alice /wsdebug realm founded britannia 100", "alice give lithiccoins:coin/bust/gold 4",
                    "alice /realm war declare Britannia humiliate", "alice /wsdebug war muster avalon", "tick 100",
                    "bob /realm surrender", "bob /realm surrender");
            s.told("alice");

            // Cornwall holds no claim over Britannia, so carol has nothing to sell.
            s.run("carol /realm terms offer Avalon Britannia 5");
            assertEquals("Britannia owes you nothing.", s.told("carol"));
            s.run("alice /realm terms offer Britannia Britannia 5", "alice /realm terms offer Cornwall Britannia 5");
            String told = s.told("alice");
            // The offer to Britannia itself is refused, while the offer to Cornwall goes out.
            assertTrue(told.startsWith("A realm may not buy the claim against itself — pay the indemnity instead.\n"
                    + "⚖ You offer Cornwall your claim over Britannia."), told);

            s.run("carol /realm terms accept claim");
            // carol has no gold yet, so the acceptance is refused and the claim stays with Avalon.
            assertTrue(s.told("carol").endsWith("The price is 5 gold and you do not have it."));
            s.run("carol give lithiccoins:coin/bust/gold 5", "carol /realm terms accept claim");
            assertTrue(s.told("bob").contains("Your indemnity is no longer owed to Avalon. Cornwall holds it now."));
            // humbledBy now names the buyer rather than the victor.
            assertEquals("cornwall", RealmState.get(s.host().server()).realm("britannia").humbledBy);
        }
    }
}
