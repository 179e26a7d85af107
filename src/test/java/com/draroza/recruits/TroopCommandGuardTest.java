package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
}
