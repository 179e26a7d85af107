/*
 * Checks that, with the occupation grace tuned to zero, a player standing in a built camp gets the
 * warning, is marked wanted, and turns the camp's stance to 1.
 */
package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.Tuning;

import net.minecraftforge.fml.loading.FMLPaths;

/** A camp's watch on those who stay inside its walls. */
class CampJobsTest {

    @Test
    void aPlayerWhoOutstaysTheGraceIsWantedAndTurnsTheCampHostile() throws Exception {
        Path file = null;
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
            Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
            // The owner shortens the grace to nothing in the tuning file.
            file = FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json");
            Files.writeString(file, "{\"OCCUPY_GRACE_MS\": 0}");
            // Without this reload the written file has no effect and the default grace would still
            // hold.
            s.run("alice /wsdebug tune reload");
            // This drains the reload's reply so the later assertion sees only what follows.
            s.told("alice");

            // Twenty ticks give the camp's watch a pass in which to see her inside.
            s.run("alice at " + c.x + " " + c.y + " " + c.z, "tick 20");
            assertTrue(s.told("alice").contains("⚑ You have made camp in " + c.name + ". They are coming back for it."));
            assertTrue(CampOccupation.isWanted(c, s.host().player("alice").m_20148_(), System.currentTimeMillis()));
            assertEquals(1, c.stance);
        } finally {
            // This runs even when an assertion fails, so the zero grace cannot reach other tests.
            if (file != null) Files.deleteIfExists(file);
            Tuning.load();
        }
    }
}
