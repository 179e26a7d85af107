/*
 * Drives a started server through scripted lines and checks the text each player is told. In these
 * lines a player is placed with "at", a command follows a player's name, and "tick N" lets polls
 * run. s.told drains what a player has heard, so each assertion sees only the replies since the
 * last call. The tests walk a newcomer's first steps and an operator's control of the ages. The
 * age test resets the age in a finally block, because the chosen age is written to a config file
 * that a later server reads.
 */
package com.draroza.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.ItemCosts;
import com.draroza.core.PlayerData;

import net.minecraftforge.fml.loading.FMLPaths;

/** A newcomer's first jobs and the world's own: the homeland menu, the Charter, alerts, command guards, the ages. */
class WorldJobsTest {

    @Test
    void theLoginMenuOffersHomelandsUntilOneIsChosen() {
        try (Started s = Started.server()) {
            // Placing bob logs him in, and a player with no homeland yet is asked where to begin.
            s.run("bob at 0 64 -12000");
            assertTrue(s.told("bob").contains("Where will your story begin?"));

            // The unknown land is answered with the list of valid ones, and the second choice is
            // taken; both replies arrive in order in one told string.
            s.run("bob /chooseland mars", "bob /chooseland europe");
            String landed = s.told("bob");
            assertTrue(landed.startsWith("Unknown land. Choose one of: europe, mediterranean, east.\n"
                    + "⚑ You make landfall in Europe."), landed);
            // The choice is kept in bob's player data under wsHomeland, and after a leave and a
            // new login the menu is no longer offered.
            assertEquals("europe", PlayerData.getString(s.host().player("bob"), "wsHomeland"));

            s.run("bob leave", "bob at 0 64 -12000", "bob /chooseland east");
            String told = s.told("bob");
            assertFalse(told.contains("Where will your story begin?"), told);
            // A second choice is refused with the wait left, about ten hours; both 9h 59m and 10h
            // 0m pass, since the minute may roll over between the two commands.
            assertTrue(told.startsWith("You may choose again in 9h 59m.") || told.startsWith("You may choose again in 10h 0m."), told);
        }
    }

    @Test
    void theCharterTicksOffEachStepAsItIsDone() {
        try (Started s = Started.server()) {
            // Opening the Charter is itself its first step, so it shows ticked at once.
            s.run("bob at 0 64 -12000", "bob /charter");
            String told = s.told("bob");
            assertTrue(told.contains("The Charter\n  ✔ Read the Charter\n  ❑ Live to see the sun  [ how ]"), told);

            // A copper ingot in hand and another player near: two steps done at the next poll.
            s.run("bob give tfc:metal/ingot/copper", "carol at 20 64 -12000", "tick 200", "bob /charter");
            told = s.told("bob");
            assertTrue(told.contains("A crown is not free."), told);
            assertTrue(told.contains("✔ Win your first metal  (/charter)\n✔ Find your people  (/charter)"), told);
            assertTrue(told.contains("  ✔ Win your first metal\n  ✔ Find your people\n  ❑ Land of your own  [ how ]"), told);
            // A full food bar at the first poll is not a meal.
            assertTrue(told.contains("  ❑ Eat and drink  [ how ]\n  ✔ Win your first metal"), told);

            // The how link of the land step answers with a pointer into the field guide.
            s.run("bob /charterpage draroza_realms/land");
            assertEquals("Open the field guide from your inventory — the Realms & War chapter covers this.", s.told("bob"));
        }
    }

    @Test
    void alertsAndRecruitAlertsTurnTheSameTwoSwitches() {
        try (Started s = Started.server()) {
            // Both /alerts switches are turned off, and the told call after it drains those
            // replies so the next check sees only /recruitalerts.
            s.run("bob at 0 64 -12000", "bob /alerts off", "bob /alerts camps off");
            s.told("bob");
            s.run("bob /recruitalerts");
            // /recruitalerts with no argument shows the two switches /alerts set, each with the
            // opposite action as its link.
            assertEquals("Horizon alerts OFF: [turn on]\nCamp rumours OFF: [turn on]", s.told("bob"));
            // Turning horizon back on through /recruitalerts shows in /alerts, whose longer reply
            // ends with the same two lines.
            s.run("bob /recruitalerts horizon", "bob /alerts");
            assertTrue(s.told("bob").endsWith("Horizon alerts ON: [turn off]\nCamp rumours OFF: [turn on]"));
        }
    }

    @Test
    void emotesAndFreeTroopsAreRefusedBelowOperators() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000", "alice op");
            s.told("");
            // Even an operator is refused /me.
            s.run("alice /me waves");
            assertTrue(s.told("alice").startsWith("/me is disabled here"));
            // bob is no operator; both refusals come back in one told string, the raid one first.
            s.run("bob /recruits raid north", "bob /recruitsqol massrecruit");
            String told = s.told("bob");
            assertTrue(told.contains("There are no raids in this age. Besiege a town you are at war with"), told);
            assertTrue(told.endsWith("Soldiers are hired, not conjured. Recruit them at a recruiting table with coin."), told);
            // An operator passes the guard (no Recruits command stands behind it here).
            s.run("alice /recruits raid north");
            assertTrue(s.told("alice").startsWith("Unknown or incomplete command"));
        }
    }

    @Test
    void anOperatorTurnsTheAgeWhichIsHeraldedAndBoundInAChronicle() throws Exception {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000", "bob at 20 64 -12000");
            s.told("");
            // With no age set, /era says every craft is open, and a non-operator's /era bronze
            // fails as input left unparsed, the dispatcher's incorrect-argument error.
            s.run("bob /era", "bob /era bronze");
            String told = s.told("bob");
            assertTrue(told.startsWith("The world keeps no ages: every craft is open.\nIncorrect argument for command"), told);

            // One tick after the operator's change, bob, another player, hears the herald.
            s.run("alice op", "alice /era bronze", "tick 1");
            assertTrue(s.told("bob").contains("✦ THE BRONZE AGE ✦\n  Bronze is cast and the bronze anvil rings."));
            // The age is written to draroza-era.txt in the config folder, its name on the first
            // line.
            assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("draroza-era.txt")).startsWith("bronze\n"));

            // Climbing out of an age binds its chronicle, handed to all online and to newcomers at login.
            s.run("alice /era iron", "tick 1");
            assertTrue(s.told("alice").endsWith("The heralds hand you Chronicle of the Bronze Age."));
            // Passes only if alice now holds at least one written book.
            assertTrue(ItemCosts.has(s.host().player("alice"), List.of(new DrarozaConfig.Cost("minecraft:written_book", 1))));
            // carol logs in after the change and still gets the chronicle, and her /era reply ends
            // with the iron age's line from Eras.
            s.run("carol at 40 64 -12000", "carol /era");
            told = s.told("carol");
            assertTrue(told.contains("The heralds hand you Chronicle of the Bronze Age.")
                    && told.endsWith("The Iron Age -- " + Eras.Era.IRON.line), told);
        } finally {
            try (Started s = Started.server()) {
                s.run("alice op", "alice /era off", "tick 1");
            }
        }
    }
}
