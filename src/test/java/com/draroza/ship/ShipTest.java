package com.draroza.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.smallships.world.entity.ship.Ship;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Ship guards (shields, drift) and the old sail id. */
class ShipTest {

    private static final EntityType<Ship> COG = new EntityType<>(Ship::new);

    private static Ship launch(ServerLevel level) {
        Ship ship = new Ship(COG, level);
        ship.m_6034_(2000, 64, -12000);
        level.m_7967_(ship);
        return ship;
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
            s.run("alice at 2000 64 -12000", "alice give minecraft:shield");
            ServerPlayer alice = s.host().player("alice");
            ServerLevel level = alice.m_284548_();
            Ship ship = launch(level), other = launch(level);
            assertTrue(mountShield(s, ship));
            alice.m_7998_(other, true);
            assertFalse(mountShield(s, ship));
        }
    }

    @Test
    void aRunawayShieldListIsClearedButAFullOneKept() {
        try (Started s = Started.server()) {
            ServerLevel level = s.host().server().m_129783_();
            Ship full = launch(level), runaway = launch(level);
            for (int i = 0; i < 64; i++) full.SHIELDS.add(new ItemStack(Items.f_42740_));
            for (int i = 0; i < 65; i++) runaway.SHIELDS.add(new ItemStack(Items.f_42740_));
            s.run("tick 20");
            assertEquals(64, full.SHIELDS.size());
            assertEquals(0, runaway.SHIELDS.size());
        }
    }

    @Test
    void anEmptyShipStopsDriftingButARiddenOneSails() {
        try (Started s = Started.server()) {
            s.run("alice at 2000 64 -12000");
            ServerLevel level = s.host().server().m_129783_();
            Ship empty = launch(level), sailed = launch(level);
            s.host().player("alice").m_7998_(sailed, true);
            empty.m_20256_(new Vec3(0.5, 0, 0));
            sailed.m_20256_(new Vec3(0.5, 0, 0));
            s.run("tick 20");
            assertEquals(0.0, empty.m_20184_().m_82556_());
            assertEquals(0.25, sailed.m_20184_().m_82556_(), 1e-9);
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
