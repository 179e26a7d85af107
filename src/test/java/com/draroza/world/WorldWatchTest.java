/*
 * Checks what the server watches without being asked: placements held back until their age, a
 * sweep of entities left lying, and horizon alerts for a realm at war. Scripts run through Started
 * as in the other world tests, with tick lines that let periodic checks fire. The sweep test
 * reaches GroundSweep's private static FIRST_SEEN map and lastSweepMs field by reflection and
 * shifts them back in time. The war test writes DrarozaConfig timer fields directly before it
 * declares war.
 */
package com.draroza.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** What the world itself watches: blocks of a later age, stale things on the ground, war machines on the horizon. */
class WorldWatchTest {

    @Test
    void aBlockOfALaterAgeIsNotSetDownUntilItsAgeComes() {
        try (Started s = Started.server()) {
            // alice is an operator and sets the Bronze Age; bob is not an operator.
            s.run("alice at 2000 64 -12000", "alice op", "bob at 2010 64 -12000", "alice /era bronze", "tick 1");
            s.told("");
            // The same bloomery is refused for bob but set down for alice, so the age check lets
            // the operator through.
            s.run("bob place tfc:bloomery 2010 65 -12000", "alice place tfc:bloomery 2000 65 -12000");
            assertEquals("The Bronze Age has not reached that craft yet.", s.told("bob"));
            assertEquals("minecraft:air", block(s, 2010, 65, -12000));
            assertEquals("tfc:bloomery", block(s, 2000, 65, -12000));

            // Under iron, bob's bloomery goes down while his blast furnace is still refused.
            s.run("alice /era iron", "tick 1", "bob place tfc:bloomery 2010 65 -12000", "bob place tfc:blast_furnace 2011 65 -12000");
            assertEquals("tfc:bloomery", block(s, 2010, 65, -12000));
            assertEquals("minecraft:air", block(s, 2011, 65, -12000));
        }
    }

    @Test
    void theSweepClearsWhatLiesLongOnTheGroundAndNothingElse() throws Exception {
        try (Started s = Started.server()) {
            // Four non-player entities: an item, an experience orb, a battering ram and a bomb six
            // blocks up.
            s.run("alice at 2000 64 -12000", "spawn minecraft:item 2002 64 -12000",
                    "spawn minecraft:experience_orb 2003 64 -12000", "spawn siegemachines:battering_ram 2004 64 -12000",
                    "spawn tfcthermaldeposits:pyroclastic_bomb 2005 70 -12000", "tick 200");
            // The sweep goes by the wall clock: its memory of when each was first seen is turned back four minutes.
            Field seen = GroundSweep.class.getDeclaredField("FIRST_SEEN");
            Field last = GroundSweep.class.getDeclaredField("lastSweepMs");
            seen.setAccessible(true);
            last.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Integer, Long> firstSeen = (Map<Integer, Long>) seen.get(null);
            // After the first polls the sweep is timing three of the four.
            assertEquals(3, firstSeen.size());
            // Every first-seen time moves four minutes back, so each looks long on the ground.
            firstSeen.replaceAll((id, ms) -> ms - 4 * 60_000L);
            // A last sweep a minute earlier makes a new sweep due within the next ticks.
            last.setLong(null, last.getLong(null) - 60_000L);
            s.run("tick 200");
            List<String> left = new ArrayList<>();
            // Collects the registry id of each non-player entity still in the level after the
            // sweep.
            for (Entity e : s.host().server().m_129783_().m_8583_()) {
                if (!(e instanceof ServerPlayer)) left.add(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString());
            }
            // The ram stays, while the item, the orb and the bomb are gone.
            assertTrue(left.contains("siegemachines:battering_ram"), left.toString());
            assertFalse(left.contains("minecraft:item") || left.contains("minecraft:experience_orb")
                    || left.contains("tfcthermaldeposits:pyroclastic_bomb"), left.toString());
        }
    }

    @Test
    void aRealmAtWarOnItsOwnLandIsToldOfEnemyEnginesOnTheHorizon() {
        try (Started s = Started.server()) {
            // alice founds Avalon and brings carol in as a member; bob founds Britannia 3000
            // blocks to the east.
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").run(
                    "carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Avalon");
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            // These timer fields are set before the declaration, so the war runs within the ticks
            // of this test.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
            // alice holds four gold coins when she declares; carol turns her alerts off; a ram
            // goes 300 blocks east of alice and a cog 700 north; and bob steps beside the ram.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "carol /alerts off", "spawn siegemachines:battering_ram 300 64 -12000",
                    "spawn smallships:cog 0 64 -12700", "bob at 302 64 -12000");
            s.told("");
            // After sixty ticks alice hears of the ram with its direction and rough distance, and
            // nothing of a ship.
            s.run("tick 60");
            String told = s.told("alice");
            assertTrue(told.contains("⚑ engine E ~300 blk"), told);
            assertFalse(told.contains("ship"), told);
            // carol, with her alerts off, hears of no engine.
            s.run("tick 60");
            assertFalse(s.told("carol").contains("⚑ engine"));
        }
    }

    /**
     * Registry id of the block at a position in the server's level, which shows whether a
     * placement went through.
     */
    private static String block(Started s, int x, int y, int z) {
        return BuiltInRegistries.BLOCK.m_7981_(s.host().server().m_129783_().m_8055_(new BlockPos(x, y, z)).m_60734_())
                .toString();
    }
}
