package com.draroza.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.recruits.StrategicFire;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** The block a player looks at, which the works book, the field works and the garrisons take as the spot meant. */
class StrategicFireLookTest {

    @Test
    void thePlayerLooksAtThePlacedBlockWithinRangeAndAtNothingBeyondIt() {
        try (Started s = Started.server()) {
            s.run("alice at 0.5 64 0.5");
            ServerPlayer alice = s.host().player("alice");
            alice.m_146922_(0f);   // facing south, along +z
            alice.m_146926_(0f);   // level
            BlockPos wall = new BlockPos(0, 65, 6);
            alice.m_9236_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);

            assertEquals(wall, StrategicFire.lookBlock(alice, 96));
            assertNull(StrategicFire.lookBlock(alice, 3));
        }
    }
}
