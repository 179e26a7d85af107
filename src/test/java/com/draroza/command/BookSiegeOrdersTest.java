package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;


/** The command book's siege orders: a ladder carried to a wall; approach, signal and call-off of a siege; its ram at a gate; its guns on a wall. */
class BookSiegeOrdersTest {

    private final long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS, muster = DrarozaConfig.WAR_MUSTER_MS,
            proof = DrarozaConfig.WAR_MUSTER_PROOF_MS, notice = DrarozaConfig.SIEGE_NOTICE_MS;
    private final int capIndex = DrarozaConfig.CAPTURE_MIN_CAP_INDEX;

    /** The clocks are the program's own statics: later tests get them back as they were. */
    @AfterEach
    void clocksBack() {
        DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
        DrarozaConfig.WAR_MUSTER_MS = muster;
        DrarozaConfig.WAR_MUSTER_PROOF_MS = proof;
        DrarozaConfig.SIEGE_NOTICE_MS = notice;
        DrarozaConfig.CAPTURE_MIN_CAP_INDEX = capIndex;
    }

    /**
     * LORD's Avalon at war with bob's Britannia (Londinium at 3000 Z; its survey is kept a minute by seat), LORD at
     * 2900 Z with a man hired beside him.
     */
    private static AbstractRecruitEntity atWar(Started s, String lord, int z) {
        s.run(lord + " at 0 64 " + z).found(lord, "Avalon", "Camelot");
        s.run("bob at 3000 64 " + z).found("bob", "Britannia", "Londinium");
        DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
        DrarozaConfig.WAR_MUSTER_MS = 0;
        DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
        DrarozaConfig.CAPTURE_MIN_CAP_INDEX = 0;   // a hamlet may be besieged
        DrarozaConfig.SIEGE_NOTICE_MS = 0;
        s.run(lord + " give lithiccoins:coin/bust/gold 4", lord + " /realm war declare Britannia subjugate", "tick 100",
                lord + " at 2900 64 " + z);
        return s.hire(lord, 2901, z);
    }

    @Test
    void aSiegeIsBegunItsGunsLaidTheAssaultSignalledAndCalledOff() {
        try (Started s = Started.client("alice", "siegemachines")) {
            AbstractRecruitEntity man = atWar(s, "alice", -12000);
            // Londinium's wall, built by its lord.
            for (int x = 2985; x <= 2986; x++)
                for (int y = 64; y <= 68; y++)
                    for (int z = -12012; z <= -11988; z++) s.run("bob place minecraft:stone_bricks " + x + " " + y + " " + z);
            // Looking east, a little down; the book's Orders page, Besiege.
            s.run("alice look -90 10", "tick 1", "alice key R", "tick 2", "alice click 52 45");
            s.run("alice click " + s.at("alice", "Besiege"), "tick 1");
            String told = s.told("alice");
            assertTrue(told.contains("Your army marches on Londinium.") && told.contains("The scouts found its walls"), told);
            Siege siege = CommandState.get(s.host().server()).sieges.get(s.host().player("alice").m_20148_());
            assertEquals("Londinium", siege.seatName);
            // The Siege plan page: the assault signalled, then the guns laid on the ways-in map, then it is called off.
            s.run("alice click 52 75", "tick 2");
            s.run("alice click " + s.at("alice", "Assaul"), "tick 1");
            assertTrue(s.told("alice").contains("The assault goes in!"));
            assertEquals(Siege.Phase.ASSAULT, siege.phase);
            s.run("alice click " + s.at("alice", "Ways in"), "tick 2", "alice click 394 205", "tick 1");
            told = s.told("alice");
            assertTrue(told.contains("Your guns will batter the wall at"), told);
            s.run("alice click " + s.at("alice", "Battle"), "tick 1");
            s.run("alice click " + s.at("alice", "Call o"), "tick 1");
            told = s.told("alice");
            assertTrue(told.contains("You call off the siege of Londinium."), told);
            assertTrue(CommandState.get(s.host().server()).sieges.isEmpty());
            assertEquals("", Orders.tagOf(man));
        }
    }

    /** Set down south-west of the gate, the ram comes to it aslant; once it is down its driver gets off and goes in. */
    @Test
    void theAssaultsRamIsDrivenToTheGateAndBattersItDown() {
        try (Started s = Started.client("cara", "siegemachines", "siege_machine_compat")) {
            AbstractRecruitEntity driver = atWar(s, "cara", -11000);
            // A wall at x 2970 with a wooden portcullis three wide and three high in it; cara sets her ram down.
            for (int y = 64; y <= 68; y++)
                for (int z = -11012; z <= -10988; z++)
                    s.run("bob place " + (y <= 66 && Math.abs(z + 11000) <= 1 ? "portcullises:wooden_portcullis" : "minecraft:stone_bricks")
                            + " 2970 " + y + " " + z);
            s.run("cara at 2900 64 -11025", "cara give siegemachines:battering_ram", "cara select 1", "cara use 2903 63 -11025");
            s.run("cara at 2900 64 -11000", "cara look -90 10", "tick 1", "cara key R", "tick 2", "cara click 52 45");
            s.run("cara click " + s.at("cara", "Besiege"), "tick 1");
            String scouts = s.told("cara");
            assertTrue(scouts.contains("The scouts found its walls: a road of 1 gate and a ram."), scouts);
            s.run("cara click 52 75", "tick 2");
            s.run("cara click " + s.at("cara", "Assaul"), "tick 1", "cara key escape", "tick 2100");
            String told = s.told("cara");
            assertTrue(told.contains("The outer gate is down!"), told);
            assertTrue(driver.m_20185_() > 2971, "in through the gate: " + driver.m_20182_());
        }
    }

    @Test
    void theScoutsLayTheGunsOnTheWallsTopBlockAndTheBoltsBreachIt() {
        try (Started s = Started.client("dan", "siegemachines", "siege_machine_compat")) {
            atWar(s, "dan", -10000);
            for (int y = 64; y <= 67; y++)
                for (int z = -10020; z <= -9980; z++) s.run("bob place minecraft:stone_bricks 2970 " + y + " " + z);
            // His Bowmen alone mount his ballista 30 blocks off the wall, arrows in their pack; then Besiege and Assault.
            AbstractRecruitEntity bow = s.hire("dan", "bowman", 2902, -10000);
            s.run("dan at 2940.5 64 -10000", "spawn siegemachines:ballista 2940 64 -9998", "tick 40", "dan look 0 20",
                    "tick 1", "dan key R", "dan click 52 50", "dan click 104 70 shift", "dan click 378 144", "tick 1",
                    "dan key escape", "dan give minecraft:arrow 16", "dan interact " + bow.m_19879_(),
                    "dan click 186 230 shift", "dan key escape");
            s.run("dan look -90 10", "tick 1", "dan key R", "tick 2", "dan click 52 45");
            s.run("dan click " + s.at("dan", "Besiege"), "tick 1", "dan click 52 75", "tick 2");
            s.run("dan click " + s.at("dan", "Assaul"), "tick 1", "dan key escape", "tick 400");
            BlockPos mark = CommandState.get(s.host().server()).sieges.values().iterator().next().approach.battery.get(0);
            assertEquals(67, mark.m_123342_(), "the wall's top block");
            assertTrue(s.host().player("dan").m_284548_().m_8055_(mark).m_60795_(), "the bolts broke the block they were laid on");
        }
    }
}
