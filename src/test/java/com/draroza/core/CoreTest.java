/*
 * Tests staff moderation, the operators' debug commands and per-player settings against a scripted
 * server. online builds the shared fixture: it logs the named players in along x and clears their
 * login chat. id reads a player's UUID so Staff can be checked directly. Several cases restart the
 * harness to show that mutes, operator status, settings and tuning overrides are saved and loaded
 * again.
 */
package com.draroza.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraftforge.fml.loading.FMLPaths;

/** The core: staff moderation, the operators' debug tools, and per-player settings. */
class CoreTest {

    /** A server with these players logged in, what they were told on login put aside. */
    private static Started online(String... names) {
        Started s = Started.server();
        int x = 0;
        // x is raised by 100 before each use, so the first name stands at 100 and the second at
        // 200. The report test relies on bob, its only name, standing at 100 64 -12000.
        for (String n : names) s.run(n + " at " + (x += 100) + " 64 -12000");
        s.told("");
        return s;
    }

    /**
     * Looks the player up through the harness, so the named player must be online when this is
     * called.
     */
    private static UUID id(Started s, String name) {
        return s.host().player(name).m_20148_();
    }

    @Test
    void staffToolsAreForOperatorsAndTheAdminsTheyName() {
        try (Started s = online("alice", "bob")) {
            s.run("bob /staff");
            // Until alice names him, bob is not even offered the staff command.
            assertTrue(s.told("bob").startsWith("Unknown or incomplete command"));

            s.run("alice op", "alice /staff add bob", "bob /staff");
            assertTrue(s.told("bob").contains("Staff -- keeping order"));
            // The add is checked both through bob's reply and through Staff's own record.
            assertTrue(Staff.isAdmin(s.host().server(), id(s, "bob")));

            s.run("bob /staff mute alice 5m", "bob /staff mute bob 5m");
            // Two refusals, in order: an admin may not mute an operator, and nobody may mute
            // himself. The null check shows no mute was stored.
            assertEquals("alice is an operator: only an operator can do that.\nNot on yourself.", s.told("bob"));
            assertNull(Staff.get(s.host().server()).muteOf(id(s, "alice")));
        }
    }

    @Test
    void aMuteSilencesChatAndOutlastsARestart() {
        try (Started s = online("alice", "bob", "carol")) {
            s.run("alice op", "alice /staff mute bob 30m spam", "bob say hello");
            assertFalse(s.told("carol").contains("<bob> hello"));

            s.restart();
            // carol is logged back in after the restart so that she can hear chat, and bob's saved
            // mute must still hold.
            s.run("carol at 0 64 -12000", "bob say again");
            assertFalse(s.told("carol").contains("<bob> again"));
            s.run("alice op", "alice /staff unmute bob", "bob say free");
            String told = s.told("carol");
            assertTrue(told.contains("<bob> free"), told);
        }
    }

    @Test
    void aWarningToAnAbsentPlayerMeetsHimOnceAtHisNextLogin() {
        try (Started s = online("alice", "bob")) {
            // bob leaves first, so the warning is stored for his next login instead of being shown
            // at once.
            s.run("bob leave", "alice op", "alice /staff warn bob mind the walls");
            assertTrue(s.told("alice").endsWith("alice warned bob: mind the walls (shown at their next login)"));

            s.run("bob at 0 64 -12000");
            assertTrue(s.told("bob").contains("⚠ Warning from staff: mind the walls"));
            // A second login must not repeat a warning that was already shown.
            s.run("bob leave", "bob at 0 64 -12000");
            assertFalse(s.told("bob").contains("Warning from staff"));
        }
    }

    @Test
    void aTimeThatIsNotOneMutesNobody() {
        try (Started s = online("alice", "bob")) {
            s.run("alice op", "alice /staff mute bob 0m", "alice /staff mute bob 1dx");
            // A zero time and a time with trailing letters are both rejected with the same usage
            // line, so alice reads it twice.
            assertEquals("Time is perm, or like 30m, 12h, 7d, 2w (or 1d12h).\n"
                    + "Time is perm, or like 30m, 12h, 7d, 2w (or 1d12h).", s.told("alice"));
            assertNull(Staff.get(s.host().server()).muteOf(id(s, "bob")));
        }
    }

    @Test
    void aPlayerMayReportOnceAMinuteAndStaffReadIt() {
        try (Started s = online("bob")) {
            // The second report within the minute is refused and not stored, as the staff listing
            // later shows.
            s.run("bob /report griefing here", "bob /report and again");
            String told = s.told("bob");
            assertTrue(told.contains("Your report is with the staff."), told);
            assertTrue(told.contains("One report a minute"), told);

            s.run("alice op", "alice /staff reports");
            told = s.told("alice");
            // The report carries bob's position at the time, 100 64 -12000 as online placed him.
            assertTrue(told.contains("bob at 100 64 -12000: griefing here"), told);
            assertFalse(told.contains("and again"), told);
        }
    }

    @Test
    void debugToolsAnswerOnlyOperators() {
        try (Started s = online("alice", "bob")) {
            // Alba and Brea swear alliance and break it: a truce holds between them.
            s.found("alice", "Alba", "Albion").run("bob at 3000 64 -12000").found("bob", "Brea", "Bretton").run(
                    "alice /realm ally offer Brea", "bob /realm ally offer Alba", "alice /realm ally break Brea");
            // Drains the alliance and truce messages so the next read holds only the refusal.
            s.told("");
            s.run("alice /wsdebug truce clear");
            assertTrue(s.told("alice").startsWith("Unknown or incomplete command"));
            // The truce is still there, so the command from someone who is not yet an operator
            // changed nothing.
            assertFalse(RealmState.get(s.host().server()).truces.isEmpty());

            // An operator stays one after a restart.
            s.run("alice op").restart();
            s.run("alice /wsdebug truce clear");
            assertTrue(s.told("alice").contains("Cleared 1 truce(s)"));
            // The one truce made above is the one cleared.
            assertTrue(RealmState.get(s.host().server()).truces.isEmpty());
        }
    }

    @Test
    void aPlayersOwnSettingOutlastsARestart() {
        try (Started s = online("alice")) {
            s.found("alice", "Alba", "Albion").run("alice /realm autoclaim on");
            assertNotNull(RealmState.get(s.host().server()).realm("alba"));
            s.restart();
            s.run("alice /realm autoclaim");
            assertEquals("Autoclaim is ON.", s.told("alice"));
        }
    }

    @Test
    void theOwnersTuningFileOverridesTheShippedValuesAtEveryStart() throws IOException {
        // The shipped value is kept so the test can check that deleting the file and reloading
        // Tuning restores it.
        int shipped = DrarozaConfig.MANUMISSION_MIN_GOLD;
        Path file = null;
        try (Started s = online("alice")) {
            file = FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json");
            // One known key set to shipped + 4 and one unknown key, so the reload reports 1
            // applied and 1 ignored. For example, a shipped 10 becomes 14.
            Files.writeString(file, "{\"MANUMISSION_MIN_GOLD\": " + (shipped + 4) + ", \"NO_SUCH_SETTING\": 1}");
            s.run("alice op", "alice /wsdebug tune reload");
            String told = s.told("alice");
            assertTrue(told.contains("1 override(s) applied, 1 ignored."), told);
            assertEquals(shipped + 4, DrarozaConfig.MANUMISSION_MIN_GOLD);

            s.restart();
            // After the restart the file is read again, so the override still holds.
            assertEquals(shipped + 4, DrarozaConfig.MANUMISSION_MIN_GOLD);
        } finally {
            // The file is deleted and Tuning is reloaded even when an assertion fails, so later
            // tests see the shipped values.
            if (file != null) Files.deleteIfExists(file);
            Tuning.load();
        }
        assertEquals(shipped, DrarozaConfig.MANUMISSION_MIN_GOLD);
    }
}
