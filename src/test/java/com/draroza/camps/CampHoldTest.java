package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** A held camp's walls and stores: the loot lock, the walls refused but to a raid, and an emptied camp open to all. */
class CampHoldTest {

    /** An op sites a camp; the sweep builds and mans it. */
    private static Camp camp(Started s) {
        s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
        return CampState.get(s.host().server()).camps.values().iterator().next();
    }

    /** The first of the camp's blocks whose id holds {@code kind}, as "X Y Z". */
    private static String prop(Started s, Camp c, String kind) {
        ServerLevel level = s.host().server().m_129783_();
        for (long[] p : c.props) {
            BlockPos pos = BlockPos.m_122022_(p[0]);
            if (BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).toString().contains(kind))
                return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        }
        throw new AssertionError("no " + kind + " in the camp");
    }

    private static String block(Started s, String at) {
        String[] w = at.split(" ");
        BlockPos pos = new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        return BuiltInRegistries.f_256975_.m_7981_(s.host().server().m_129783_().m_8055_(pos).m_60734_()).toString();
    }

    @Test
    void aHeldCampWarnsOnceAtItsStoresThenMarksTheThief() {
        try (Started s = Started.server()) {
            Camp c = camp(s);
            String chest = prop(s, c, "wood/chest/");
            s.run("carol at " + c.x + " " + c.y + " " + c.z, "carol use " + chest);
            String told = s.told("carol");
            assertTrue(told.contains(c.name + " is watching you. Touch their stores again and they will answer."), told);
            assertFalse(CampOccupation.isWanted(c, s.host().player("carol").m_20148_(), System.currentTimeMillis()));
            s.run("carol use " + chest);
            assertTrue(s.told("carol").contains(c.name + " catches you with your hand in their stores."));
            assertTrue(CampOccupation.isWanted(c, s.host().player("carol").m_20148_(), System.currentTimeMillis()));
        }
    }

    @Test
    void aHeldCampsWallsGiveOnlyToARaidOneRungACutAndAnEmptiedCampsToAnyone() {
        try (Started s = Started.server()) {
            Camp c = camp(s);
            // The design's palisade is of logs; the log cut down to a fence is the last rung.
            String log = prop(s, c, "wood/log/"), fence = log;
            s.run("bob at " + c.x + " " + c.y + " " + c.z, "bob break " + log);
            String told = s.told("bob");
            assertTrue(told.contains("Their timber is set to stand — about 6s a course."), told);
            assertTrue(told.contains(c.name + " is still held. Cut the gate down to raise a raid."), told);
            assertTrue(block(s, log).startsWith("tfc:wood/log/"));

            s.run("bob /raid");
            assertTrue(s.told("bob").contains("You have raised a raid against"));
            s.run("bob break " + log);
            assertTrue(block(s, log).startsWith("tfc:wood/stripped_log/"), "a log is hacked to a stripped log");
            s.run("bob break " + log);
            assertTrue(block(s, log).endsWith("_log_fence"), "then splintered to a fence");
            s.run("bob break " + fence);
            assertEquals("minecraft:air", block(s, fence), "the last rung comes down");

            // Every man of the camp killed: nothing holds it.
            ServerLevel level = s.host().server().m_129783_();
            for (UUID g : new ArrayList<>(c.ghosts)) {
                Entity man = level.m_8791_(g);
                // A brigand of the last stand throws down his weapon at the first lethal blow.
                while (man.m_6084_()) s.run("alice hit " + man.m_19879_() + " 100");
            }
            assertTrue(c.ghosts.isEmpty());
            String wall = prop(s, c, "wood/log/");
            s.run("carol at " + c.x + " " + c.y + " " + c.z, "carol break " + wall);
            assertEquals("minecraft:air", block(s, wall));
        }
    }
}
