package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.siegemachinecompat.command.RangedSelectionStore;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import ru.magistu.siegemachines.entity.machine.Machine;

/** The command book's Engines page: the crews' orders to rams and engines, and marking an engine. */
class SiegeCrewOrdersTest {

    /** LORD hires a MAN and, looking at the MACHINE beside him, has his company mount it from the book's Orders page. */
    private static Entity manned(Started s, String lord, String man, String machine) {
        s.run(lord + " at 2000.5 64 -12000", lord + " give minecraft:emerald 8", "spawn recruits:" + man + " 2001 64 -12000",
                "spawn siegemachines:" + machine + " 2000 64 -11998");
        ServerPlayer p = s.host().player(lord);
        AbstractRecruitEntity r = p.m_284548_().m_6443_(AbstractRecruitEntity.class, p.m_20191_().m_82400_(8), x -> true).get(0);
        s.run(lord + " interact " + r.m_19879_(), lord + " click 185 127", "tick 1", lord + " look 0 20", "tick 1",
                lord + " key R", lord + " click 52 50", lord + " click 378 144", "tick 1", lord + " key escape");
        assertNotNull(r.m_20202_(), "he mounts the " + machine);
        return r.m_20202_();
    }

    @Test
    void aRamOfYoursSwingsAndIsHeavedOverTheLipBeforeItOnceASecondAndNoneOfHisMenGetsOffALadder() {
        try (Started s = Started.client("hal")) {
            Machine ram = (Machine) manned(s, "hal", "recruit", "battering_ram");
            s.run("hal place minecraft:cobblestone 2000 64 -11997", "hal key R", "hal click 52 135", "tick 1",
                    "hal click 380 67", "tick 1");
            assertTrue(ram.getUseTicks() > 0, "the ram swings");
            double y = ram.m_20186_();
            s.run("hal click 297 85");
            assertTrue(ram.m_20186_() > y + 1.0, "heaved up onto the lip");
            s.run("hal click 297 85");
            // A ladder in sight with none of his men on its seats: nobody to get off.
            s.run("spawn siegemachines:siege_ladder 2006 64 -11998", "tick 5", "hal click 291 134");
            String told = s.told("hal");
            assertTrue(told.contains("No ram of yours on the ground within 40 blocks (one heave a second)."), told);
            assertTrue(told.contains("None of your men is on a ladder within 40 blocks."), told);
        }
    }

    /** Siege Machine Compat's ram swing key, as it comes (G, apart from the book's R), swings a crewed ram. */
    @Test
    void theRamSwingKeySwingsACrewedRamWithoutTheBook() {
        try (Started s = Started.client("hal", "siegemachines", "siege_machine_compat")) {
            Machine ram = (Machine) manned(s, "hal", "recruit", "battering_ram");
            s.run("hal place minecraft:cobblestone 2000 64 -11997", "hal key G", "tick 1");
            assertTrue(ram.getUseTicks() > 0, "the ram swings");
        }
    }

    @Test
    void aMarkedEngineIsTheCompatsSelectionItsLayIsReportedOutOfReachFreeAimDropsItAndItLoosesShotFromThePack() {
        try (Started s = Started.client("ned", "siegemachines", "siege_machine_compat")) {
            Entity gun = manned(s, "ned", "bowman", "ballista");
            ServerPlayer ned = s.host().player("ned");
            // Beside the engine, looking down at the ground a step to the east.
            s.run("ned at 2004.5 64 -11998", "ned look -90 60", "tick 1", "ned key R", "ned click 52 135", "tick 1",
                    "ned click 104 52", "tick 1");
            assertEquals(gun.m_19879_(), RangedSelectionStore.get(ned.m_20148_()));
            s.run("ned click 288 165", "tick 5");
            String told = s.told("ned");
            assertTrue(told.contains("laid on the spot, 1 m from you. Cannot reach it:"), told);
            assertNotNull(EngineAim.laid(gun, ned.m_20148_()));
            s.run("ned click 288 183", "tick 1");
            told = s.told("ned");
            assertTrue(told.contains("1 engine freed: it fires on what it can reach again."), told);
            assertNull(EngineAim.laid(gun, ned.m_20148_()));
            s.run("ned click 104 52", "tick 1");
            assertNull(RangedSelectionStore.get(ned.m_20148_()), "a second click unmarks it");
            // Arrows put in the gunner's pack from his inventory screen: his crew loads them and Loose! fires.
            s.run("ned key escape", "ned give minecraft:arrow 16", "ned interact " + gun.m_146895_().m_19879_(),
                    "ned click 186 230 shift", "ned key escape", "tick 1", "ned key R", "ned click 52 135", "tick 1",
                    "ned click 380 168", "tick 1");
            told = s.told("ned");
            assertTrue(told.contains("1 loose"), told);
        }
    }
}
