/*
 * Exercises the operator /wsdebug subcommands on the Avalon and Britannia fixture from Started.
 * realms makes alice an operator and ages Britannia's founding so its new-realm shield no longer
 * applies, then clears chat. Each test reads alice's chat and, where it needs to, the saved
 * RealmState. The subcommands covered are info, war, realm, seen, tune and ore.
 */
package com.draroza.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.realm.Realm;
import com.draroza.war.War;

/** The operators' /wsdebug tools from the start: info, a war's clocks, a realm's dates, a member's absence, tuning, ore. */
class DebugJobsTest {

    /** Avalon and Britannia, alice an operator, Britannia's new-realm shield aged out. */
    private static Started realms() {
        Started s = Started.avalonAndBritannia();
        s.run("alice op", "alice /wsdebug realm founded britannia 100");
        s.told("");
        return s;
    }

    @Test
    void infoListsTheTunablesInForce() {
        try (Started s = realms()) {
            s.run("alice /wsdebug info");
            String told = s.told("alice");
            assertTrue(told.startsWith("Draroza tunables"), told);
            // The expected text is built from DrarozaConfig at run time, so the check follows any
            // tuning of these two values.
            assertTrue(told.contains("decision margin " + DrarozaConfig.WAR_DECISION_MARGIN
                    + " · instant win " + DrarozaConfig.WAR_WIN_SCORE), told);
        }
    }

    @Test
    void aWarIsSteeredThroughItsMusterScoreAndField() {
        try (Started s = realms()) {
            s.run("alice /wsdebug war list", "alice /wsdebug war score avalon 50", "alice /wsdebug war score nowhere 5");
            // Three refusals before any war exists: an empty list, no unfinished war for Avalon,
            // and an unknown realm name.
            assertEquals("No wars, ended or otherwise.\nAvalon is in no unfinished war.\nNo realm named nowhere.", s.told("alice"));

            // alice is given coin and declares a subjugation war, which opens in muster.
            s.run("alice give lithiccoins:coin/bust/gold 8", "alice /realm war declare Britannia subjugate");
            s.run("alice /wsdebug war clock avalon 5");
            // The clock cannot be set while the war is still in muster.
            assertTrue(s.told("alice").endsWith("That war is muster — end the muster first with /wsdebug war muster."));
            // Score and field are accepted during muster. The list is read before any tick, so it
            // still shows state=muster with score 50.
            s.run("alice /wsdebug war score avalon 50", "alice /wsdebug war field avalon",
                    "alice /wsdebug war muster avalon", "alice /wsdebug war list");
            String told = s.told("alice");
            assertTrue(told.contains("Muster over — the campaign begins on the next war tick"), told);
            assertTrue(told.contains("Avalon vs Britannia [subjugate] state=muster score=50 field=AD present=20m/20m"), told);

            // The 100 ticks let the next war tick run, which moves the war out of muster to
            // active.
            s.run("tick 100");
            // Takes the first stored war; only one war exists here.
            War w = RealmState.get(s.host().server()).wars.values().iterator().next();
            assertEquals("active", w.state);
        }
    }

    @Test
    void aRealmsWatchAndHumblingAndAMembersAbsenceAreSet() {
        try (Started s = realms()) {
            s.run("alice /wsdebug realm vigil avalon 20", "alice /wsdebug realm humbled avalon 5",
                    "alice /wsdebug seen bob 500");
            String told = s.told("alice");
            // vigil 20 starts Avalon's watch at hour 20, shown as the window 20:00-23:00.
            assertTrue(told.startsWith("Avalon's watch is now 20:00-23:00"), told);
            assertTrue(told.contains("Avalon is humbled for 5h"), told);
            // The seen command warns that bob is online and will be restamped, yet it still sets
            // his absence, which the check on lastSeenMs confirms.
            assertTrue(told.endsWith("They are online — the upkeep tick will restamp them within a minute. Have them log out first.\n"
                    + "bob was last seen 500h ago in Britannia. Interregnum at 168h; capacity counts members seen within 14d."), told);
            Realm britannia = RealmState.get(s.host().server()).realm("britannia");
            // Reads the first member of Britannia. 500 hours is 1,800,000,000 ms, and the upper
            // bound of 501 hours leaves room for the time the test itself takes.
            long ago = System.currentTimeMillis() - britannia.members.values().iterator().next().lastSeenMs;
            assertTrue(ago >= 500 * 3600_000L && ago < 501 * 3600_000L, "" + ago);
        }
    }

    @Test
    void tuneShowsWhatIsOverriddenAndListsTheSettingsAFilterNames() {
        try (Started s = realms()) {
            s.run("alice /wsdebug tune show", "alice /wsdebug tune list WAR_WIN");
            // With no tuning file nothing is overridden, and the filter WAR_WIN matches exactly
            // one setting.
            assertEquals("Nothing is overridden; every value is as the code ships it.\n"
                    + "⚙ 1 setting(s) matching 'WAR_WIN':\n"
                    + "  DrarozaConfig.WAR_WIN_SCORE = " + DrarozaConfig.WAR_WIN_SCORE, s.told("alice"));
        }
    }

    @Test
    void oreSaysWhetherTheOreGenModIsLoaded() {
        try (Started s = realms()) {
            s.run("alice /wsdebug ore");
            // The answer depends on the ore-generation mod not being loaded in the test
            // environment.
            assertTrue(s.told("alice").startsWith(
                    "Ore districts: TFC: Ore Gen is NOT loaded -- TFC rolls every vein as before"));
        }
    }
}
