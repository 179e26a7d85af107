package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** A hired man's trade, changed from his soldier screen; and the engine probe an operator runs beside a siege engine. */
class RecruitTradeTest {

    @Test
    void aBowmanRetrainedFromHisSoldierScreenIsTheSameManAsAFootmanAndMayTakeUpHisBowAgain() {
        try (Started s = Started.client("rex")) {
            s.run("rex at 2000 64 -12000", "rex give minecraft:emerald 8", "spawn recruits:bowman 2001 64 -12000");
            ServerPlayer rex = s.host().player("rex");
            AbstractRecruitEntity bow = rex.m_284548_().m_6443_(AbstractRecruitEntity.class, rex.m_20191_().m_82400_(8), r -> true).get(0);
            UUID id = bow.m_20148_();
            s.run("rex interact " + bow.m_19879_(), "rex click 185 127", "tick 1", "rex interact " + bow.m_19879_(),
                    "rex click 32 215", "tick 1");
            assertTrue(s.told("rex").contains("is a footman now."));
            AbstractRecruitEntity man = (AbstractRecruitEntity) s.host().server().m_129783_().m_8791_(id);
            assertInstanceOf(RecruitEntity.class, man);
            assertEquals(rex.m_20148_(), man.getOwnerUUID());
            // His bow (Recruits' vanilla one, swapped for TFC Archery's shortbow) went to his pack: he can take it up again.
            s.run("wait 5", "rex interact " + man.m_19879_(), "rex click 32 230", "tick 1");
            assertTrue(s.told("rex").contains("is a bowman now."));
        }
    }

    @Test
    void aShieldPutInHisOffHandSlotOnHisScreenIsTheShieldHeHolds() {
        try (Started s = Started.client("rex")) {
            AbstractRecruitEntity man = s.run("rex at 2000 64 -12000").hire("rex", 2001, -12000);
            // Picked from rex's hotbar (its second slot; his emeralds' change in the first), put down in the man's slot 5.
            s.run("rex give minecraft:shield", "rex interact " + man.m_19879_(), "rex click 186 230", "rex click 168 139",
                    "rex key escape");
            assertEquals(Items.f_42740_, man.m_21206_().m_41720_());
        }
    }

    @Test
    void theEngineProbeReportsTheNearestEngineAndItsEmptySeat() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 2000 64 -12000", "alice /wsdebug engine");
            assertTrue(s.told("alice").contains("No siege engine within 24 blocks."));
            s.run("spawn siegemachines:ballista 2004 64 -12000", "alice /wsdebug engine");
            String told = s.told("alice");
            assertTrue(told.contains("Engine probe - ") && told.contains("(5 m)"), told);
            assertTrue(told.contains(" laid on nothing (free aim)") && told.contains(" crew none (empty seat)"), told);
        }
    }
}
