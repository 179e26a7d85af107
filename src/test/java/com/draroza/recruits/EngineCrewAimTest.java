package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** With the Siege Machine Compat mod, the crewman's own engine goal works the gun he rides, aimed by Draroza. */
class EngineCrewAimTest {

    @Test
    void theCrewmansEngineGoalLaysTheGunOnTheSpotTheBookAimedAndTheProbeSeesItRun() {
        try (Started s = Started.client("rex", "siege_machine_compat")) {
            RecruitCrewTest.crewed(s);
            s.run("rex at 2000.5 64 -12003", "rex look 180 10", "tick 1", "rex key R", "rex click 52 135", "tick 1",
                    "rex click 295 168", "tick 1", "rex key escape", "tick 40", "rex op", "rex /wsdebug engine");
            String told = s.told("rex");
            // His goal takes its aim from the lay (the gun wants north, not his own pick: none), and he is seen working it.
            assertTrue(told.contains("heading 0.0 -> wants -180.0") && told.contains("crew goal last ran 0t ago"), told);
        }
    }
}
