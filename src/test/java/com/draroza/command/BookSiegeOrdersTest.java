package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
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

    @Test
    void aLadderIsCarriedToTheStretchOfWallTheLordLooksAt() {
        try (Started s = Started.client("lou")) {
            s.run("lou at 2000 64 -12000", "spawn siegemachines:siege_ladder 2000 64 -11997");
            ServerPlayer lou = s.host().player("lou");
            lou.m_146922_(0);
            lou.m_146926_(0);
            for (int x = 1985; x <= 2015; x++)
                for (int y = 64; y <= 68; y++)
                    for (int z = -11990; z <= -11989; z++) lou.m_284548_().m_7731_(new BlockPos(x, y, z), Blocks.f_50222_.m_49966_(), 3);
            AbstractRecruitEntity man = ModEntityTypes.RECRUIT.get().m_262496_(lou.m_284548_(), lou.m_20183_(), MobSpawnType.NATURAL);
            man.assignToPlayer(lou.m_20148_(), null);
            s.run("tick 40");
            send("engine", "ladderto");
            String told = s.told("lou");
            assertTrue(told.contains("carries the ladder to the wall at") && told.contains("(5 high)"), told);
        }
    }
}
