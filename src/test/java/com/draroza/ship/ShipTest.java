package com.draroza.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.smallships.world.entity.ship.Ship;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Ship guards (shields, drift) and the old sail id. */
class ShipTest {

    /** A cog put on the water at 2000 64 -12000, as the start's spawn line does. */
    private static Ship launch(Started s) {
        s.run("spawn smallships:cog 2000 64 -12000");
        return (Ship) s.host().server().m_129783_().m_6815_(Integer.parseInt(s.told("spawn").split(" ")[0]));
    }

    /** alice, shield in hand, right-clicks the ship; true when it went through. */
    private static boolean mountShield(Started s, Ship ship) {
        s.told("alice");
        s.run("alice interact " + ship.m_19879_());
        return !s.told("alice").contains("Step off the ship to mount a shield on one.");
    }

    @Test
    void aShieldIsMountedFromTheShoreButNotFromAboardAShip() {
        try (Started s = Started.server()) {
            s.run("alice at 2000 64 -12000");
            Ship ship = launch(s), other = launch(s);
            s.run("alice give minecraft:shield");
            assertTrue(mountShield(s, ship));
            // Empty-handed, she boards the other ship; a shield in hand again, she may not hang it from there.
            s.run("alice interact " + other.m_19879_(), "alice give minecraft:shield");
            assertFalse(mountShield(s, ship));
            assertEquals(1, ship.SHIELDS.size());
        }
    }

    @Test
    void aRunawayShieldListIsClearedButAFullOneKept() {
        try (Started s = Started.server()) {
            s.run("alice at 2000 64 -12000");
            Ship full = launch(s), runaway = launch(s);
            for (int i = 0; i < 64; i++) s.run("alice give minecraft:shield", "alice interact " + full.m_19879_());
            for (int i = 0; i < 65; i++) s.run("alice give minecraft:shield", "alice interact " + runaway.m_19879_());
            s.run("tick 20");
            assertEquals(64, full.SHIELDS.size());
            assertEquals(0, runaway.SHIELDS.size());
        }
    }

    @Test
    void aShipSailsUnderItsRiderAndCoastsToAStopOnceHeGetsOff() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000");
            Ship ship = launch(s);
            // Aboard, two presses of the forward key set the sail two steps: ridden, the guard lets her sail on.
            s.run("alice interact " + ship.m_19879_(), "alice key W", "alice key W", "tick 40");
            assertTrue(ship.m_20184_().m_82556_() > 0.15 * 0.15, ship.m_20184_().toString());
            // She gets off: it coasts on, and the guard's next sweep stops it.
            double z = ship.m_20189_();
            s.run("alice sneak on", "tick 1");
            assertFalse(s.host().player("alice").m_20159_());
            assertTrue(ship.m_20189_() > z);
            s.run("tick 20");
            assertEquals(0.0, ship.m_20184_().m_82556_());
        }
    }

    @Test
    void theOldSailIdStandsForCottonSails() {
        try (Started s = Started.server()) {
            s.run("alice give smallships:sail");
            ServerPlayer alice = s.host().player("alice");
            Item cotton = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("smallships", "cotton_sails"));
            int n = 0;
            for (int i = 0; i < alice.m_150109_().m_6643_(); i++) if (alice.m_150109_().m_8020_(i).m_41720_() == cotton) n++;
            assertEquals(1, n);
        }
    }
}
