/*
 * Checks the /staff commands as used by an operator, on a server where alice is an operator and
 * bob is online. Each test runs a command script and then compares one player's collected chat,
 * either exactly or by part. Kicks are also checked against the server's player list. The tests
 * cover login notices, naming admins, kicks, bans and the record, mutes, the staff channel, and
 * refusals.
 */
package com.draroza.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** The staff's jobs from the start: the login notice, the roster, kicks, bans, the record and the staff channel. */
class StaffJobsTest {

    /** A server with alice (an operator) and bob online, what they were told on login put aside. */
    private static Started online() {
        Started s = Started.server();
        // alice is made an operator after both logins, and told with an empty name then drops
        // everything said so far.
        s.run("alice at 0 64 -12000", "bob at 100 64 -12000", "alice op");
        s.told("");
        return s;
    }

    @Test
    void atLoginStaffHearOfTheReportsAndAMutedPlayerOfHisMute() {
        try (Started s = online()) {
            // Both players leave so that each of the logins that follow produces its login notice.
            s.run("bob /report griefing", "alice /staff mute bob 30m spam", "alice leave", "bob leave");
            s.told("");
            s.run("alice at 0 64 -12000");
            assertTrue(s.told("alice").endsWith("You keep order here: /staff lists what you can do."
                    + " 1 report(s) in the last day: /staff reports."));
            s.run("bob at 100 64 -12000");
            String told = s.told("bob");
            // Some time passes between the mute and bob's login, so either 29m or 30m may be left
            // depending on whether a minute boundary was crossed.
            assertTrue(told.endsWith("You are muted for 29m.") || told.endsWith("You are muted for 30m."), told);
        }
    }

    @Test
    void anOperatorNamesAndUnnamesAdmins() {
        try (Started s = online()) {
            s.run("alice /staff add bob", "alice /staff list");
            assertTrue(s.told("alice").endsWith("[Staff] Admins (online): bob"));
            s.run("alice /staff remove bob");
            assertTrue(s.told("alice").contains("alice removed bob as admin"));
            s.run("bob /staff");
            // Once removed, bob is no longer offered the staff command at all.
            assertTrue(s.told("bob").startsWith("Unknown or incomplete command"));
        }
    }

    @Test
    void aKickTakesThePlayerOffTheServer() {
        try (Started s = online()) {
            s.run("alice /staff kick bob rude");
            assertEquals("[Staff] alice kicked bob: rude", s.told("alice"));
            // After the kick, looking bob up by name in the server's player list finds nobody.
            assertNull(s.host().server().m_6846_().m_11255_("bob"));
        }
    }

    @Test
    void aBanIsListedOnTheRecordUntilLifted() {
        try (Started s = online()) {
            s.run("alice /staff ban bob 1d grief", "alice /staff bans", "alice /staff history bob");
            String told = s.told("alice");
            // One read covers three commands: the ban notice, the list of bans, and bob's record
            // with its end time.
            assertTrue(told.contains("alice banned bob for 1d: grief"), told);
            assertTrue(told.contains("Banned: bob"), told);
            assertTrue(told.contains("Record of bob\n Banned until "), told);

            // The ban is lifted twice: the first lifts it, the second is refused because bob is
            // not banned, and the list is then empty.
            s.run("alice /staff unban bob", "alice /staff unban bob", "alice /staff bans");
            assertEquals("[Staff] alice unbanned bob\nbob is not banned.\nNobody is banned.", s.told("alice"));
        }
    }

    @Test
    void theMutesListAndTheRecordShowAMute() {
        try (Started s = online()) {
            s.run("alice /staff mutes", "alice /staff mute bob 2h spam", "alice /staff mutes", "alice /staff history bob");
            String told = s.told("alice");
            // Before any mute the list is empty; the remaining lines follow in command order.
            assertTrue(told.startsWith("Nobody is muted."), told);
            // 1h 59m are left, or 2h when the mute and the list ran in the same millisecond.
            assertTrue(told.matches("(?s).*\\[Staff\\] Muted bob for (1h 59m|2h): spam.*"), told);
            assertTrue(told.matches("(?s).*Record of bob\n Muted for (1h 59m|2h) by alice: spam\n Warnings: 0.*"), told);
        }
    }

    @Test
    void theStaffChannelReachesStaffOnly() {
        try (Started s = online()) {
            // carol is neither an operator nor an admin, and told with an empty name drops the
            // join and add messages.
            s.run("carol at 200 64 -12000", "alice /staff add bob");
            s.told("");
            s.run("bob /staff chat hold the gate");
            // Only alice's chat is checked, for bob's line on the staff channel.
            assertEquals("[Staff] bob: hold the gate", s.told("alice"));
            s.run("carol /staff chat hello");
            assertTrue(s.told("carol").startsWith("Unknown or incomplete command"));
        }
    }

    @Test
    void anAbsentUnmutedPlayerAndABadTimeAreRefused() {
        try (Started s = online()) {
            // Four commands against the absent bob: kick needs him online, unmute finds no mute,
            // 3q is not a valid time, and history shows an empty record. The expected lines follow
            // in that order.
            s.run("bob leave", "alice /staff kick bob", "alice /staff unmute bob", "alice /staff ban bob 3q",
                    "alice /staff history bob");
            assertEquals("bob is not online.\nbob is not muted.\nTime is perm, or like 30m, 12h, 7d, 2w (or 1d12h).\n"
                    + "[Staff] Record of bob\n Warnings: 0\n Clean record.", s.told("alice"));
        }
    }
}
