package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

/** The troop-command guard (RecruitPacketGuardMixin): Recruits' own packets are judged before they run. */
class TroopCommandGuardTest {

    /** bob has a free man's hire screen open; alice takes him into her service first: bob's hire is refused. */
    @Test
    void aManHiredAwayWhileTheHireScreenIsOpenIsNotHiredAgain() {
        try (Started s = Started.client("bob")) {
            s.run("bob at 2000.5 64 -12000", "bob give minecraft:emerald 8", "spawn recruits:recruit 2001 64 -12000");
            AbstractRecruitEntity man = s.host().player("bob").m_284548_()
                    .m_6443_(AbstractRecruitEntity.class, s.host().player("bob").m_20191_().m_82400_(4), r -> true).get(0);
            s.run("bob interact " + man.m_19879_(), "alice at 2000 64 -12001", "alice op", "alice /wsdebug hireall",
                    "bob click 185 127", "tick 1");
            assertTrue(s.told("bob").contains("He already serves another lord."));
            assertEquals(s.host().player("alice").m_20148_(), man.getOwnerUUID());
        }
    }

    /** From the book, bob's company is told to draw upkeep from a chest alice placed: the order is refused. */
    @Test
    void menAreNotSentToDrawUpkeepFromAnotherLordsChest() {
        try (Started s = Started.client("bob")) {
            s.run("bob at 2000.5 64 -12000", "bob give minecraft:emerald 8", "spawn recruits:recruit 2001 64 -12000");
            int id = Integer.parseInt(s.told("spawn").split(" ")[0]);
            s.run("bob interact " + id, "bob click 185 127", "tick 1", "bob key escape");
            s.run("alice at 2001 64 -11996", "alice place minecraft:chest 2000 64 -11998");
            s.run("bob look 0 25", "tick 1", "bob key R", "bob click 52 45");
            s.run("bob click " + s.at("bob", "Upkeep"), "tick 1");
            String told = s.told("bob");
            assertTrue(told.contains("Your men draw upkeep only from a store you placed yourself."), told);
            assertFalse(((AbstractRecruitEntity) s.host().player("bob").m_284548_().m_6815_(id)).hasUpkeep());
        }
    }
}
