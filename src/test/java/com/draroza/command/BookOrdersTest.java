package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.network.CommandPacket;
import com.draroza.network.DrarozaNet;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;

/** The command book's other orders: manual, plan and sync, transfer and its march, the works of a fief. */
class BookOrdersTest {

    /** A company of {@code n} of the lord's men, standing by him; the first man is returned. */
    private static AbstractRecruitEntity company(ServerPlayer lord, RecruitsGroup g, int n) {
        RecruitEvents.recruitsGroupsManager.addOrUpdateGroup(lord.m_284548_(), lord, g);
        AbstractRecruitEntity first = null;
        for (int i = 0; i < n; i++) {
            AbstractRecruitEntity r = ModEntityTypes.RECRUIT.get().m_262496_(lord.m_284548_(), lord.m_20183_(), MobSpawnType.NATURAL);
            r.assignToPlayer(lord.m_20148_(), g);
            RecruitEvents.recruitsGroupsManager.addMember(g.getUUID(), r.m_20148_(), lord.m_284548_());
            if (first == null) first = r;
        }
        return first;
    }

    private static void send(String action, CompoundTag args) {
        DrarozaNet.COMMAND.sendToServer(new CommandPacket.Act(action, args));
    }

    private static CompoundTag op(String op) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("op", op);
        return t;
    }

    @Test
    void manualHandsAPostedCompanyBackToTheLord() {
        try (Started s = Started.client("mia")) {
            s.run("mia at 2000 64 -12000");
            ServerPlayer mia = s.host().player("mia");
            RecruitsGroup g = new RecruitsGroup("Spears", mia, 0);
            AbstractRecruitEntity man = company(mia, g, 2);
            CompoundTag args = new CompoundTag();
            ListTag list = new ListTag();
            CompoundTag e = new CompoundTag();
            e.m_128362_("g", g.getUUID());
            list.add(e);
            args.m_128365_("groups", list);
            send("guard", args);
            assertEquals(1, CommandState.get(s.host().server()).posts.size());
            send("manual", args);
            assertTrue(CommandState.get(s.host().server()).posts.isEmpty());
            assertEquals("", Orders.tagOf(man));
        }
    }

    @Test
    void theLordsPlanIsKeptOverARestart() {
        try (Started s = Started.client("ned")) {
            s.run("ned at 2000 64 -12000");
            CompoundTag plan = new CompoundTag();
            plan.m_128405_("ring", 32);
            CompoundTag args = new CompoundTag();
            args.m_128365_("plan", plan);
            send("plan", args);
            s.restart();
            assertEquals(32, CommandState.get(s.host().server()).plan(s.host().player("ned").m_20148_()).ring);
        }
    }
}
