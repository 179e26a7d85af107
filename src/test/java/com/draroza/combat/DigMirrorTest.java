package com.draroza.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.camps.Camp;
import com.draroza.camps.CampConfig;
import com.draroza.camps.CampFabric;
import com.draroza.camps.CampGate;
import com.draroza.camps.CampPalisade;
import com.draroza.camps.CampState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/** The dig mirror: a block the server slows is slowed on the digging client too. */
class DigMirrorTest {

    @Test
    void theClientDigsACampsWallAtTheSpeedTheServerSets() {
        try (Started s = Started.client("alice")) {
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
            Camp c = CampState.get(s.host().server()).camps.values().stream().filter(k -> k.built).findFirst().orElseThrow();
            BlockPos wall = null;
            BlockState st = null;   // a log of its wall (a torch falls at a touch)
            for (long at : CampFabric.of(c)) {
                BlockState b = s.host().server().m_129783_().m_8055_(BlockPos.m_122022_(at));
                if (b.m_204336_(BlockTags.f_13106_) && !CampGate.isGateBlock(b)) { wall = BlockPos.m_122022_(at); st = b; }
            }
            s.run("alice at " + wall.m_123341_() + " " + (wall.m_123342_() + 1) + " " + wall.m_123343_());
            s.told("alice");
            s.run("alice break " + wall.m_123341_() + " " + wall.m_123342_() + " " + wall.m_123343_());
            // The camp's time for its fabric, not the bare hand's: the server's speed reached the client.
            int ticks = Math.round(Math.max(1.0f, CampConfig.FABRIC_BREAK_SECONDS * CampPalisade.softness(st)) * 20);
            assertEquals(BuiltInRegistries.f_256975_.m_7981_(st.m_60734_()) + " in " + ticks + " ticks", s.told("alice digs"));
        }
    }
}
