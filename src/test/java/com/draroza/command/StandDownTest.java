/*
 * Spawns a company of two recruits for jo and sets them on orders through a scripted key press and
 * screen click. It then opens the first man's screen and presses release, so that only he leaves
 * his order. The checks read jo's chat and each man's tag from Orders.
 */
package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;

/** A man taken off his standing order from his soldier screen (the command channel's "release"). */
class StandDownTest {

    /**
     * Registers a new group for lord with the recruits' group manager, then spawns n recruits at
     * the lord's position and assigns each one to the lord and the group before adding it as a
     * member. With n = 0 the group is registered with no members. The group is registered first so
     * that addMember has a group to add to.
     */
    private static RecruitsGroup company(ServerPlayer lord, String name, int n) {
        RecruitsGroup g = new RecruitsGroup(name, lord, 0);
        RecruitEvents.recruitsGroupsManager.addOrUpdateGroup(lord.m_284548_(), lord, g);
        for (int i = 0; i < n; i++) {
            AbstractRecruitEntity r = ModEntityTypes.RECRUIT.get().m_262496_(lord.m_284548_(), lord.m_20183_(), MobSpawnType.NATURAL);
            r.assignToPlayer(lord.m_20148_(), g);
            RecruitEvents.recruitsGroupsManager.addMember(g.getUUID(), r.m_20148_(), lord.m_284548_());
        }
        return g;
    }

    @Test
    void aPostedManIsReleasedFromHisSoldierScreenAndHisFellowKeepsThePost() {
        try (Started s = Started.client("jo")) {
            s.run("jo at 2000 64 -12000");
            company(s.host().player("jo"), "Spears", 2);
            // The key and click run before the men are gathered, and the final check needs the
            // second man to still carry a tag set by this step.
            s.run("jo key R", "jo click 390 71", "jo key escape");
            // The predicate accepts every recruit found in the searched area, and the list's order
            // decides which man is released and which must keep his post.
            List<AbstractRecruitEntity> men = new ArrayList<>(s.host().player("jo").m_284548_().m_6443_(AbstractRecruitEntity.class,
                    s.host().player("jo").m_20191_().m_82400_(16), r -> true));
            // Drains jo's chat so the next told call holds only what the release produces.
            s.told("jo");
            // His duty line's release button, on his soldier screen.
            s.run("jo interact " + men.get(0).m_19879_(), "tick 5", "jo click 133 159", "tick 5");
            String told = s.told("jo");
            assertTrue(told.contains("leaves off on guard at") && told.contains("and waits on your orders."), told);
            assertEquals("", Orders.tagOf(men.get(0)));
            assertFalse(Orders.tagOf(men.get(1)).isEmpty());
        }
    }
}
