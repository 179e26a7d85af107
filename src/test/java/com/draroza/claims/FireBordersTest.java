/*
 * Checks that fire spreading from the wilderness stops at a realm's border in peacetime, in two
 * ways. The first lets real fire burn for 6000 ticks and counts the wool left on each side. The
 * second calls FireBorders' static methods in the order the mixin uses: ticking with the burning
 * block, mayReach for each target, then done. An active war put into RealmState with the realm as
 * defender lets fire across its border.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.war.War;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

class FireBordersTest {

    /** A fire lit in the wilderness by Bobland's border burns the wool stacked on its side and none across it. */
    @Test
    void aWildFireBurnsUpToABorderAtPeaceAndNoFurther() {
        try (Started s = Started.server()) {
            s.run("bob at 8 64 8").found("bob", "Bobland", "Bobton");
            s.run("alice at 70 64 8");
            // Nine columns, x 60 to 68, two high and five deep: x 60 to 63 is 4·2·5 = 40 blocks in
            // Bobland, x 64 to 68 is 5·2·5 = 50 in wilderness chunk 4.
            for (int x = 60; x <= 68; x++) for (int y = 64; y <= 65; y++) for (int z = 6; z <= 10; z++) {
                s.run((x < 64 ? "bob" : "alice") + " place minecraft:white_wool " + x + " " + y + " " + z);
            }
            // Fire is lit only on top of the wild wool.
            for (int x = 64; x <= 68; x++) s.run("alice place minecraft:fire " + x + " 66 8");
            s.run("tick 6000");
            ServerLevel level = s.host().server().m_129783_();
            int[] wool = new int[2];
            for (int x = 60; x <= 68; x++) for (int y = 64; y <= 65; y++) for (int z = 6; z <= 10; z++) {
                // Each wool block left is counted to the side its x falls on.
                if (level.m_8055_(new BlockPos(x, y, z)).m_60734_().idString().endsWith("wool")) wool[x < 64 ? 0 : 1]++;
            }
            assertEquals(40, wool[0], "Bobland's wool (x 60-63) stands");
            assertTrue(wool[1] < 50, "the fire burnt wool in the wilderness, " + wool[1] + " of 50 left");
        }
    }

    /** As FireBorderMixin calls it: ticking(source) at a fire's tick, mayReach(to) for each flame, done() after. */
    @Test
    void fireStopsAtAForeignBorderUnlessThatRealmIsAtWar() {
        try (Started s = Started.server()) {
            // Bob's realm, seated in chunk 0,0, holds chunks -3..3; chunk 4 (x 64..79) is wilderness.
            s.run("bob at 8 64 8").found("bob", "Bobland", "Bobton");
            RealmState st = RealmState.get(s.host().server());
            String bobland = st.realmOf(s.host().player("bob").m_20148_()).id;
            ServerLevel level = s.host().server().m_129783_();
            BlockPos wild = new BlockPos(64, 64, 8);
            BlockPos across = new BlockPos(63, 64, 8);

            // Fire ticking at x 64 in the wild may not reach x 63 inside Bobland.
            FireBorders.ticking(level, wild);
            assertFalse(FireBorders.mayReach(level, across), "fire crossed into a realm at peace");
            FireBorders.done();
            // Once done ends the tick, mayReach allows that same reach.
            assertTrue(FireBorders.mayReach(level, across), "a finished tick still holds fire back");
            // Fire ticking inside Bobland's chunk 3 may reach another block of that chunk.
            FireBorders.ticking(level, across);
            assertTrue(FireBorders.mayReach(level, new BlockPos(62, 65, 9)), "fire held within its own chunk");
            FireBorders.done();

            // An active war with Bobland as defender lets wild fire cross into it.
            War war = new War();
            war.id = "war_test";
            war.attackerId = "someone";
            war.defenderId = bobland;
            war.state = "active";
            st.wars.put(war.id, war);
            FireBorders.ticking(level, wild);
            assertTrue(FireBorders.mayReach(level, across), "fire held back from a realm at war");
            FireBorders.done();
        }
    }
}
