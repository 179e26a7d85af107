/*
 * Covers two sets of commands: the crown's decrees on colour and siege hours, with the week-long
 * lock on moving the hours, and the bounty board, where gold leaves the poster's purse on
 * declaring and comes back on revoking. The replies to each step, refusals for bad input included,
 * are checked alongside the stored colour and purse.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.trade.Coins;

/** What a crown sets for its realm (colour, siege hours) and the prices set on heads. */
class RealmDecreesTest {

    @Test
    void theCrownSetsTheColourAndTheSiegeHours() {
        try (Started s = Started.avalonAndBritannia()) {
            s.told("alice");
            // A colour name is refused; a bare hex value is accepted and stored with a leading #.
            s.run("alice /realm color purple", "alice /realm banner 8a2be2");
            assertEquals("Give a hex colour like #8a2be2.\nRealm colour set to #8a2be2.", s.told("alice"));
            assertEquals("#8a2be2", RealmState.get(s.host().server()).realm("avalon").color);

            // Hour 5 gives a three-hour window, 05:00 to 08:00, and bob of another realm is told
            // of it.
            s.run("alice /realm siegehours 5");
            assertEquals("Avalon sets its siege hours to 05:00-08:00.", s.told("bob"));
            // A second change within the week is refused.
            s.run("alice /realm vigil 6");
            // Seven days less the milliseconds since, so 7d when both lines fall in the same millisecond.
            String again = s.told("alice");
            assertTrue(again.matches("Siege hours were set recently\\. They may be moved again in [67]d\\."), again);
            s.run("carol /realm vigil");
            String hours = s.told("carol");
            assertTrue(hours.contains("Siege Hours\n"), hours);
            assertTrue(hours.contains("\n Avalon — 05:00-08:00"), hours);
            assertTrue(hours.contains("\n Britannia — "), hours);
            // With no war there is no siege to report.
            s.run("alice /realm siege");
            assertTrue(s.told("alice").endsWith("Your realm is at war with nobody."));
        }
    }

    @Test
    void aPriceIsPutOnAHeadListedAndTakenBack() {
        try (Started s = Started.avalonAndBritannia()) {
            s.run("dave at 0 64 0", "alice /realm invite dave", "dave /realm join Avalon", "carol at 0 64 0");
            s.told("alice");
            s.run("alice /realm bounty declare bob 1");
            assertEquals("You do not have 1 gold to put up.", s.told("alice"));
            // The rubies unit is refused, and dave, of alice's own realm, cannot be targeted, so
            // neither attempt spends the gold.
            s.run("alice give lithiccoins:coin/bust/gold 1", "alice /realm bounty declare bob 1 rubies",
                    "alice /realm bounty declare dave 1");
            assertEquals("Price it in copper, bronze, silver or gold.\ndave is sworn to your own house.", s.told("alice"));

            s.run("alice /realm bounty declare bob 1");
            assertEquals("⚔ Avalon has put 1 gold on the head of bob. The whole head is now worth 1 gold.", s.told("carol"));
            // The stake leaves alice's purse at 0.
            assertEquals(0, Coins.purse(s.host().player("alice")));
            s.run("carol /realm bounty list");
            assertEquals("⚔ The bounty board:\n  bob — 1 gold (1 poster(s))", s.told("carol"));
            s.run("carol /realm bounty revoke bob");
            assertEquals("You have put nothing up on bob.", s.told("carol"));

            s.run("alice /realm bounty revoke bob");
            assertEquals("Your stake on bob is returned.", s.told("alice"));
            // The one gold comes back and reads as 512 in Coins.purse units.
            assertEquals(512, Coins.purse(s.host().player("alice")));
            // A second revoke finds no price, and the board is then empty.
            s.run("alice /realm bounty revoke bob", "alice /realm bounty list");
            assertEquals("There is no price on bob.\nNo price stands on any head.", s.told("alice"));
        }
    }
}
