package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * What a realm does while its people are away: a regent for an absent crown, and the upkeep sweep.
 * Both run on days of real time, so the waits are shortened in the tuning file an operator reloads.
 */
class RealmAbsenceTest {

    /** Alice's Avalon seated inside the known world, with bob as a member; one upkeep sweep stamps them seen. */
    private static Started avalonWithBob() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000", "bob at 10 64 -12000").found("alice", "Avalon", "Camelot")
                .run("alice /realm invite bob", "bob /realm join Avalon", "tick 1200");
        s.told("alice");
        return s;
    }

    /** Writes the tuning file and has alice, an operator, reload it. */
    private static void tune(Started s, String json) throws IOException {
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json"), json);
        s.run("alice op", "alice /wsdebug tune reload");
        String told = s.told("alice");
        assertTrue(told.contains(" override(s) applied.") && !told.contains("ignored"), told);
    }

    private static Realm avalon(Started s) {
        return RealmState.get(s.host().server()).realm("avalon");
    }

    @Test
    void aRegentIsAcclaimedOnlyInTheCrownsAbsenceAndTheRulerReclaimsTheSeat() throws IOException {
        try (Started s = avalonWithBob()) {
            s.run("bob /realm crown acclaim bob");
            assertEquals("Avalon has a crown — last seen 1h ago. A regent is acclaimed only after a week without one.",
                    s.told("bob"));

            tune(s, "{\"INTERREGNUM_MS\": 0}");
            s.run("alice leave", "bob /realm info");
            assertTrue(s.told("bob").contains("Crown absent — the ruler has not been online in 1h."));
            s.run("carol at 0 64 -12000", "bob /realm crown acclaim carol");
            assertEquals("A regent must be of the realm.", s.told("bob"));
            s.run("bob /realm crown acclaim bob");
            assertEquals("♛ bob is acclaimed regent of Avalon in the absence of alice.", s.told("carol"));
            assertEquals("bob", avalon(s).monarchName);
            s.run("bob /realm kick alice", "bob /realm dissolve confirm");
            assertEquals("alice has worn this crown. A regent cannot banish them.\n"
                    + "You hold this seat as regent for alice. A regent cannot dissolve the realm.", s.told("bob"));

            s.run("alice /realm crown reclaim");
            assertEquals("♛ alice has returned and reclaimed Avalon.", s.told("bob"));
            assertEquals("alice", avalon(s).monarchName);
            s.run("bob /realm crown reclaim");
            assertEquals("Avalon is under no regency.", s.told("bob"));
        }
    }

    @Test
    void theSweepLocksANeglectedRealmAndTheReturningMemberIsTold() throws IOException {
        try (Started s = avalonWithBob()) {
            // A grace of minus one day makes the first sweep find the realm a day neglected.
            tune(s, "{\"UPKEEP_GRACE_MS\": -86400000, \"DELINQUENCY_LOCK_DAYS\": 1}");
            s.run("alice leave", "bob leave", "carol /realm apply Avalon", "tick 1200");
            assertTrue(avalon(s).expansionLocked);

            s.run("alice at 0 64 -12000");
            String told = s.told("alice");
            assertTrue(told.startsWith("⚠ Avalon was neglected.\nIts expansion stays locked for another 2"), told);
            assertTrue(told.contains("h — neglect is not undone the moment somebody returns.\n"
                    + "✉ 1 petition awaits your court. [read]"), told);
            assertEquals(0, avalon(s).delinquencyDays);
            s.run("bob at 10 64 -12000");
            assertFalse(s.told("bob").contains("neglected"));
        }
    }
}
