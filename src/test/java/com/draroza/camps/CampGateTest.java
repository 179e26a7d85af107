package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.Tuning;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.FMLPaths;

/** A built camp's portcullis gate: raised for those the camp welcomes, lowered after the hold, barred to a stranger's hand. */
class CampGateTest {

    /**
     * An op sites camps until one whose gate opens to strangers (its temper, as /wsdebug camp info tells before it is
     * built, is not CLOSED); the sweep builds it.
     */
    private static Camp welcomingCamp(Started s) {
        for (int x : new int[] {2000, 6000, -2000, 4000}) {
            s.run("alice at " + x + " 70 -12000", "alice /wsdebug camp spawn");
            for (Camp c : CampState.get(s.host().server()).camps.values()) {
                if (c.built) continue;
                s.told("alice");
                s.run("alice /wsdebug camp info " + c.id);
                if (!s.told("alice").contains("temper CLOSED")) {
                    s.run("tick 200");
                    return c;
                }
            }
            s.run("tick 200");
        }
        throw new AssertionError("no camp open to strangers was sited");
    }

    private static String block(Started s, BlockPos pos) {
        ServerLevel level = s.host().server().m_129783_();
        return BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).toString();
    }

    /** The middle of the gate's lowest course, and the spot just outside it, away from the camp's middle. */
    private static BlockPos[] gateAndOutside(Camp c) {
        int y = Integer.MAX_VALUE, x = 0, z = 0, n = 0;
        for (long p : CampGate.positions(c)) y = Math.min(y, BlockPos.m_122022_(p).m_123342_());
        for (long p : CampGate.positions(c)) {
            BlockPos q = BlockPos.m_122022_(p);
            if (q.m_123342_() == y) { x += q.m_123341_(); z += q.m_123343_(); n++; }
        }
        BlockPos g = new BlockPos(x / n, y, z / n);
        int dx = g.m_123341_() - c.x, dz = g.m_123343_() - c.z;
        BlockPos out = Math.abs(dx) > Math.abs(dz) ? g.m_7918_(Integer.signum(dx), 0, 0) : g.m_7918_(0, 0, Integer.signum(dz));
        return new BlockPos[] {g, out};
    }

    @Test
    void theGateRisesForAWelcomedGuestNotForHisHandAndFallsOnceTheHoldHasRunOut() throws Exception {
        Path file = null;
        try (Started s = Started.server()) {
            // The owner's tuning file: peaceful camps, and a gate held a second and a half after the last one through.
            file = FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json");
            Files.writeString(file, "{\"HOSTILE_AT_BIRTH\": 0, \"GATE_HOLD_MS\": 1500}");
            s.run("alice op", "alice /wsdebug tune reload");
            Camp c = welcomingCamp(s);
            s.run("alice /wsdebug camp info " + c.id);
            String info = s.told("alice");
            assertTrue(info.contains("design camp/levy_1") && info.contains("gate 9 block(s)"), info);
            BlockPos[] g = gateAndOutside(c);
            assertEquals("portcullises:wooden_portcullis", block(s, g[0]));

            // No hand but the watch's works a camp's gate, not even a welcome guest's.
            s.run("alice at " + g[1].m_123341_() + " " + g[1].m_123342_() + " " + g[1].m_123343_(),
                "alice use " + g[0].m_123341_() + " " + g[0].m_123342_() + " " + g[0].m_123343_());
            assertTrue(s.told("alice").contains("The gate is barred from the inside."));
            assertEquals("portcullises:wooden_portcullis", block(s, g[0]));

            s.run("tick 20");
            assertTrue(s.told("alice").contains("The watch at " + c.name + " raises the gate for you."));
            assertTrue(CampGate.fullyOpen(s.host().server().m_129783_(), CampGate.positions(c)));

            // Gone from the gate: it is held a while, then let down.
            s.run("alice at " + c.x + " 70 " + (c.z + 40), "tick 20");
            assertEquals("portcullises:wooden_portcullis_open", block(s, g[0]));
            s.run("wait 2");
            assertEquals("portcullises:wooden_portcullis", block(s, g[0]));
        } finally {
            if (file != null) Files.deleteIfExists(file);
            Tuning.load();
        }
    }

    @Test
    void aStrangerCutsTheGateDownAsOneAndThatRaisesARaid() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
            Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
            BlockPos[] g = gateAndOutside(c);
            String cut = "bob break " + g[0].m_123341_() + " " + g[0].m_123342_() + " " + g[0].m_123343_();
            s.run("bob at " + g[1].m_123341_() + " " + g[1].m_123342_() + " " + g[1].m_123343_(), cut);
            String told = s.told("bob");
            assertTrue(told.contains("Gate 1 / 27 (9 blocks of wood)") && told.contains(c.name + " catches you cutting at their gate."), told);
            assertEquals("portcullises:wooden_portcullis", block(s, g[0]));

            for (int i = 1; i < 27; i++) s.run(cut);
            assertTrue(s.told("bob").contains("You have cut the gate of " + c.name + " down."));
            for (long p : CampGate.positions(c)) assertEquals("minecraft:air", block(s, BlockPos.m_122022_(p)));
            assertTrue(CampRaids.raiding(c, s.host().player("bob").m_20148_(), System.currentTimeMillis()));
        }
    }

    /** How far aside of the gate a post lies for each block it lies behind it. */
    private static double slant(BlockPos g, BlockPos h, boolean alongX) {
        int along = alongX ? g.m_123341_() - h.m_123341_() : g.m_123343_() - h.m_123343_();
        int aside = alongX ? g.m_123343_() - h.m_123343_() : g.m_123341_() - h.m_123341_();
        return Math.abs((double) aside / along);
    }

    @Test
    void theGateRisesForTheCampsOwnManComingHomeThroughIt() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
            MinecraftServer server = s.host().server();
            ServerLevel level = server.m_129783_();
            Camp c = CampState.get(server).camps.values().iterator().next();
            BlockPos g = gateAndOutside(c)[0];
            // Of the two on watch, the man whose post lies straightest behind the gate is sent away through a portal
            // and comes back far out on the line from his post through the gate: he is walked home through it.
            boolean alongX = Math.abs(g.m_123341_() - c.x) > Math.abs(g.m_123343_() - c.z);
            Entity man = null;
            for (UUID u : c.ghosts.stream().limit(2).toList()) {
                if (man == null || slant(g, level.m_8791_(u).m_20183_(), alongX) < slant(g, man.m_20183_(), alongX)) man = level.m_8791_(u);
            }
            BlockPos h = man.m_20183_();
            int depth = Math.abs(alongX ? g.m_123341_() - h.m_123341_() : g.m_123343_() - h.m_123343_());
            int k = 1 + (10 + depth - 1) / depth;   // ten blocks or more out beyond the gate
            UUID id = man.m_20148_();
            s.run("travel " + man.m_19879_() + " minecraft:the_nether " + c.x / 8 + " 64 " + c.z / 8);
            for (ServerLevel l : server.m_129785_()) if (l != level && l.m_8791_(id) != null) man = l.m_8791_(id);
            s.run("travel " + man.m_19879_() + " minecraft:overworld " + (h.m_123341_() + k * (g.m_123341_() - h.m_123341_()) + 0.5)
                + " " + h.m_123342_() + " " + (h.m_123343_() + k * (g.m_123343_() - h.m_123343_()) + 0.5), "tick 200");
            Entity home = level.m_8791_(id);
            assertTrue(Math.abs(home.m_146903_() - c.x) < 6 && Math.abs(home.m_146907_() - c.z) < 6, home.m_20183_() + " is not inside");
            assertEquals("portcullises:wooden_portcullis_open", block(s, g));
        }
    }
}
