package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.war.War;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

class FireBordersTest {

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

            FireBorders.ticking(level, wild);
            assertFalse(FireBorders.mayReach(level, across), "fire crossed into a realm at peace");
            FireBorders.done();
            assertTrue(FireBorders.mayReach(level, across), "a finished tick still holds fire back");
            FireBorders.ticking(level, across);
            assertTrue(FireBorders.mayReach(level, new BlockPos(62, 65, 9)), "fire held within its own chunk");
            FireBorders.done();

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
