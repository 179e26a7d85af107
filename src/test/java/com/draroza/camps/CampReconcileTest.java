/*
 * Sends one of a camp's men to the Nether with the roll check's settle time tuned to zero, then
 * reads the roll through /wsdebug camp info. The roll must still count him after 400 ticks, drop
 * him after 200 more, and count him again once he travels back to the camp's middle. The tuning
 * file is written after the camp is built and manned, and reloaded by the op command. It is
 * deleted and the tuning loaded again in finally, so the zero settle time stays out of later
 * tests.
 */
package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.Tuning;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.FMLPaths;

/** A camp's roll against the men its level holds. */
class CampReconcileTest {

    /** The id the host knows the man by, in whichever level he is. */
    private static int idOf(MinecraftServer server, UUID man) {
        // Every level is searched because the man may be in the overworld or the Nether by this
        // point; if no level holds him, the test fails.
        for (ServerLevel l : server.m_129785_()) if (l.m_8791_(man) != null) return l.m_8791_(man).m_19879_();
        throw new AssertionError("no man " + man);
    }

    @Test
    void aManGoneThroughAPortalIsStruckOffOnTheThirdMissAndCountedAgainOnHisReturn() throws Exception {
        Path file = null;
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
            MinecraftServer server = s.host().server();
            Camp c = CampState.get(server).camps.values().iterator().next();
            // The owner lets the roll be checked at once in the tuning file.
            file = FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json");
            // The camp is built before this is written, so only the roll check, not the siting,
            // runs with the zero settle time.
            Files.writeString(file, "{\"RECONCILE_SETTLE_MS\": 0}");
            s.run("alice /wsdebug tune reload");
            // This drains what was printed so far, so the next info reply is read alone.
            s.told("alice");
            int men = c.ghosts.size();
            UUID gone = c.ghosts.iterator().next();

            // The Nether point is the camp's own x and z divided by 8; a camp at x 2000 gives 250.
            s.run("travel " + idOf(server, gone) + " minecraft:the_nether " + c.x / 8 + " 64 " + c.z / 8,
                    "tick 400", "alice /wsdebug camp info " + c.id);
            // After 400 ticks he has been missed only twice, so the count still matches the number
            // taken before he left.
            assertTrue(s.told("alice").contains("men " + men + " ·"), "two misses are not yet three");
            // The further 200 ticks give the third miss, which strikes him off the roll.
            s.run("tick 200", "alice /wsdebug camp info " + c.id);
            assertTrue(s.told("alice").contains("men " + (men - 1) + " ·"));
            assertFalse(c.ghosts.contains(gone));

            // He is set down at the camp's own point, and info is asked at once with no ticks
            // between.
            s.run("travel " + idOf(server, gone) + " minecraft:overworld " + c.x + " " + c.y + " " + c.z,
                    "alice /wsdebug camp info " + c.id);
            assertTrue(s.told("alice").contains("men " + men + " ·"));
        } finally {
            if (file != null) Files.deleteIfExists(file);
            Tuning.load();
        }
    }
}
