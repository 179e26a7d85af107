package com.draroza.siege;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

/** Portcullis gateways in a wall, as the survey, the works book and the ram road read them. */
class GateWorksTest {

    /** The Portcullises mod's block under that id (another mod's block, registered as it would be). */
    private static Block portcullis(String id) {
        // Checks the registry first because gate() calls this once per block, six times per gate,
        // and a second register of the same id would fail.
        ResourceLocation rl = new ResourceLocation(id);
        if (BuiltInRegistries.BLOCK.containsKey(rl)) return BuiltInRegistries.BLOCK.get(rl);
        // Registered as a plain Block with no behaviour of its own, so GateWorks can only be
        // telling gates apart by registry id.
        return Registry.register(BuiltInRegistries.BLOCK, rl, new Block(BlockBehaviour.Properties.m_284310_()));
    }

    /** A gate three wide along x and two high, at x 10..12, y 64..65, z 20; the blocks placed. */
    private static List<Long> gate(ServerLevel l, String id) {
        List<Long> blocks = new ArrayList<>();
        // Two nested loops give 3 x 2 = 6 blocks, the count the first test asserts.
        for (int x = 10; x <= 12; x++) for (int y = 64; y <= 65; y++) {
            BlockPos p = new BlockPos(x, y, 20);
            l.m_7731_(p, portcullis(id).m_49966_(), 3);
            // Stores the position packed into a long, the form every GateWorks method here takes.
            blocks.add(p.m_121878_());
        }
        return blocks;
    }

    /**
     * Sorts a copy so the caller's array keeps its order; gateways and gatewayAt may list the same
     * blocks in different orders.
     */
    private static long[] sorted(long[] a) {
        long[] b = a.clone();
        Arrays.sort(b);
        return b;
    }

    @Test
    void gateBlocksGroupIntoGatewaysWithTheirFootAndPassage() {
        try (Started s = Started.server()) {
            ServerLevel l = s.host().server().m_129783_();
            List<Long> all = new ArrayList<>(gate(l, "portcullises:wooden_portcullis"));
            BlockPos other = new BlockPos(30, 64, 20);
            // A lone block at x 30, eighteen blocks from the gate, must form its own gateway
            // rather than join the first.
            l.m_7731_(other, portcullis("portcullises:wooden_portcullis").m_49966_(), 3);
            all.add(other.m_121878_());

            List<long[]> ways = GateWorks.gateways(all);
            assertEquals(2, ways.size());
            long[] way = GateWorks.gatewayAt(l, new BlockPos(12, 65, 20));
            // Asking from a corner block (12, 65, 20) must give the same set as the first grouped
            // gateway, which is the gate's.
            assertArrayEquals(sorted(ways.get(0)), sorted(way));
            assertEquals(6, way.length);
            // The foot is the middle column (x 11 of 10..12) at the lowest row (y 64).
            assertEquals(new BlockPos(11, 64, 20), GateWorks.foot(way));
            Vec3 c = GateWorks.centre(way);
            // Worked through: blocks 10..12 span x 10.0 to 13.0, so 11.5; rows 64..65 span y 64.0
            // to 66.0, so 65.0; the single row at z 20 gives its middle, 20.5.
            assertEquals(11.5, c.f_82479_, 1e-9);
            assertEquals(65.0, c.f_82480_, 1e-9);
            assertEquals(20.5, c.f_82481_, 1e-9);
            // The gate runs along x, so the way through it is along z.
            assertEquals(Direction.Axis.Z, GateWorks.passAxis(way));
        }
    }

    @Test
    void aGateIsRaisedWhenAnyBlockIsOpenFullyOpenWhenAllAreAndDownWhenNoneStand() {
        try (Started s = Started.server()) {
            ServerLevel l = s.host().server().m_129783_();
            long[] way = gate(l, "portcullises:wooden_portcullis").stream().mapToLong(Long::longValue).toArray();
            assertTrue(GateWorks.standing(l, way));
            assertFalse(GateWorks.raised(l, way));

            // Swapping just one of the six blocks for the open variant is enough to count as
            // raised, but not as fully open.
            l.m_7731_(BlockPos.m_122022_(way[0]), portcullis("portcullises:wooden_portcullis_open").m_49966_(), 3);
            assertTrue(GateWorks.raised(l, way));
            assertFalse(GateWorks.fullyOpen(l, way));

            // Laying the gate again with the open id overwrites the same six positions, so every
            // block is now open.
            gate(l, "portcullises:wooden_portcullis_open");
            assertTrue(GateWorks.fullyOpen(l, way));

            // Once all six positions are cleared, nothing of the gate remains standing.
            for (long p : way) l.m_7731_(BlockPos.m_122022_(p), Blocks.f_50016_.m_49966_(), 3);
            assertFalse(GateWorks.standing(l, way));
        }
    }
}
