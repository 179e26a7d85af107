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
import com.draroza.core.DrarozaConfig;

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

    @Test
    void inWarAFoesPickaxeDigsHerMasonryAndHisShovelHerRubbleAtTheSiegeRate() {
        long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS, muster = DrarozaConfig.WAR_MUSTER_MS;
        try (Started s = Started.client("bob")) {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "alice place minecraft:stone_bricks 8 64 -11990", "alice place minecraft:cobblestone 9 64 -11990",
                    "bob at 8 64 -11992", "bob give minecraft:iron_pickaxe", "bob break 8 64 -11990");
            // Sound masonry takes the pickaxe's 30 s; cobblestone, the last rung, 0.35 of it for the shovel.
            assertEquals("minecraft:stone_bricks in 600 ticks", s.told("bob digs"));
            s.run("bob give minecraft:iron_shovel");
            s.host().player("bob").m_150109_().f_35977_ = 1;   // the shovel, given to the next hotbar slot, in hand
            s.run("bob break 9 64 -11990");
            assertEquals("minecraft:cobblestone in 210 ticks", s.told("bob digs"));
        } finally {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
            DrarozaConfig.WAR_MUSTER_MS = muster;
        }
    }
}
