package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.network.CommandPacket;
import com.draroza.network.DrarozaNet;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;

/** The command book's siege orders: a ladder carried to a wall; approach, signal and call-off of a siege. */
class BookSiegeOrdersTest {

    private static void send(String action, String op) {
        CompoundTag args = new CompoundTag();
        args.m_128359_("op", op);
        DrarozaNet.COMMAND.sendToServer(new CommandPacket.Act(action, args));
    }

    /** A stone wall five blocks high over the ground at y 64. */
    private static void wall(ServerPlayer p, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = 64; y <= 68; y++)
                for (int z = z0; z <= z1; z++) p.m_284548_().m_7731_(new BlockPos(x, y, z), Blocks.f_50222_.m_49966_(), 3);
    }

    @Test
    void aLadderIsCarriedToTheStretchOfWallTheLordLooksAt() {
        try (Started s = Started.client("lou")) {
            s.run("lou at 2000 64 -12000", "spawn siegemachines:siege_ladder 2000 64 -11997");
            ServerPlayer lou = s.host().player("lou");
            lou.m_146922_(0);
            lou.m_146926_(0);
            wall(lou, 1985, 2015, -11990, -11989);
            AbstractRecruitEntity man = ModEntityTypes.RECRUIT.get().m_262496_(lou.m_284548_(), lou.m_20183_(), MobSpawnType.NATURAL);
            man.assignToPlayer(lou.m_20148_(), null);
            s.run("tick 40");
            send("engine", "ladderto");
            String told = s.told("lou");
            assertTrue(told.contains("carries the ladder to the wall at") && told.contains("(5 high)"), told);
        }
    }

    @Test
    void aSiegeIsBegunItsGunsLaidTheAssaultSignalledAndCalledOff() {
        long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS, muster = DrarozaConfig.WAR_MUSTER_MS,
                proof = DrarozaConfig.WAR_MUSTER_PROOF_MS, notice = DrarozaConfig.SIEGE_NOTICE_MS;
        int capIndex = DrarozaConfig.CAPTURE_MIN_CAP_INDEX;
        try (Started s = Started.client("alice", "siegemachines")) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
            DrarozaConfig.CAPTURE_MIN_CAP_INDEX = 0;   // a hamlet may be besieged
            DrarozaConfig.SIEGE_NOTICE_MS = 0;
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "alice at 2900 64 -12000");
            AbstractRecruitEntity man = s.hire("alice", 2901, -12000);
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
        } finally {
            // The clocks are the program's own statics: later tests get them back as they were.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
            DrarozaConfig.WAR_MUSTER_MS = muster;
            DrarozaConfig.WAR_MUSTER_PROOF_MS = proof;
            DrarozaConfig.SIEGE_NOTICE_MS = notice;
            DrarozaConfig.CAPTURE_MIN_CAP_INDEX = capIndex;
        }
    }
}
