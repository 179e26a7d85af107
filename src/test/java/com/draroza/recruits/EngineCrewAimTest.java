package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import ru.magistu.siegemachines.entity.projectile.Missile;

/** With the Siege Machine Compat mod, the crewman's own engine goal works the gun he rides, aimed by Draroza. */
class EngineCrewAimTest {

    @Test
    void theCrewmansEngineGoalLaysTheGunOnTheSpotTheBookAimedAndTheProbeSeesItRun() {
        try (Started s = Started.client("rex", "siege_machine_compat")) {
            BowmanEntity bow = RecruitCrewTest.crewed(s);
            s.run("rex give minecraft:arrow 16", "rex interact " + bow.m_19879_(), "rex click 186 230 shift", "rex key escape",
                    "rex at 2000.5 64 -12003", "rex look 180 10", "tick 1", "rex key R", "rex click 52 135", "tick 1",
                    "rex click 295 168", "rex key escape");
            // Loaded, the gun holds its bolt while its turret turns about, and looses it north once it bears.
            for (int t = 0; t < 120 && bolts(s).isEmpty(); t++) s.run("tick 1");
            Vec3 flight = bolts(s).get(0).m_20184_();
            assertTrue(flight.f_82481_ < 0 && Math.abs(flight.f_82479_) < 0.1, "north: " + flight);
            s.run("rex op", "rex /wsdebug engine");
            String told = s.told("rex");
            // His goal takes its aim from the lay (the gun wants north, not his own pick: none), and he is seen working it.
            assertTrue(told.contains("heading 0.0 -> wants -180.0") && told.contains("crew goal last ran 0t ago"), told);
        }
    }

    private static List<Entity> bolts(Started s) {
        return StreamSupport.stream(s.host().server().m_129783_().m_8583_().spliterator(), false)
                .filter(e -> e instanceof Missile).toList();
    }
}
