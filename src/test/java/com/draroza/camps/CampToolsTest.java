/*
 * Walks an op through the camp debug commands in order. Asking here before any camp is sited gets
 * the empty reply. Spawning and 200 ticks of sweep give a census of one record, built and manned.
 * Then here names that camp, probe at its middle reports loaded chunks and an unchanged border,
 * and rebuild strips its props and clears built until the next sweep. A rebuild of an unknown id
 * is refused.
 */
package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** The operator's camp tools not run elsewhere: census, here, probe and rebuild. */
class CampToolsTest {

    @Test
    void anOperatorCountsFindsProbesAndRebuildsACamp() {
        try (Started s = Started.server()) {
            // This runs before camp spawn, so no record exists yet.
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp here");
            assertTrue(s.told("alice").endsWith("No camps sited yet."));
            s.run("alice /wsdebug camp spawn", "tick 200", "alice /wsdebug camp census");
            String census = s.told("alice");
            assertTrue(census.contains("⛺ Camp census\n  records 1/") && census.contains("built 1 · manned 1"), census);

            Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
            s.run("alice /wsdebug camp here");
            String here = s.told("alice");
            assertTrue(here.startsWith("Nearest: " + c.name + " " + c.id), here);

            s.run("alice /wsdebug camp probe " + c.x + " " + c.z);
            String probe = s.told("alice");
            assertTrue(probe.contains("loaded chunks") && probe.contains("(unchanged — good)")
                    && probe.endsWith("· border inside"), probe);

            // The prop count is taken before the rebuild because the reply must name exactly this
            // many stripped props.
            int props = c.props.size();
            s.run("alice /wsdebug camp rebuild " + c.id);
            assertTrue(s.told("alice").contains("Stripped " + props + " props. It rebuilds on the next sweep"));
            assertFalse(c.built);
            // These ticks give the sweep a pass to build the camp again.
            s.run("tick 200");
            assertTrue(c.built);
            // No camp has this id, so only the refusal is expected.
            s.run("alice /wsdebug camp rebuild nowhere");
            assertTrue(s.told("alice").endsWith("No such camp."));
        }
    }
}
