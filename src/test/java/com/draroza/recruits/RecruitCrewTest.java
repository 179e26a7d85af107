package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import ru.magistu.siegemachines.entity.machine.Machine;

/** A siege engine's crew: a hired bowman put on a ballista from the command book, its orders, and his return after a fight. */
class RecruitCrewTest {

    /** rex hires a bowman through the hire screen and, looking at a ballista, has his company mount up from the book. */
    static BowmanEntity crewed(Started s) {
        s.run("rex at 2000.5 64 -12000", "rex give minecraft:emerald 8", "spawn recruits:bowman 2001 64 -12000",
                "spawn siegemachines:ballista 2000 64 -11998");
        ServerPlayer rex = s.host().player("rex");
        BowmanEntity bow = rex.m_284548_().m_6443_(BowmanEntity.class, rex.m_20191_().m_82400_(8), r -> true).get(0);
        s.run("rex interact " + bow.m_19879_(), "rex click 185 127", "tick 1", "rex look 0 20", "tick 1",
                "rex key R", "rex click 52 50", "rex click 378 144", "tick 1", "rex key escape");
        assertTrue(bow.m_20202_() instanceof Machine, "he crews the ballista");
        return bow;
    }

    @Test
    void theBooksArtilleryOrdersLayTheCrewedEngineOnTheSpotAndCallALooseItHasNoShotFor() {
        try (Started s = Started.client("rex")) {
            Entity gun = crewed(s).m_20202_();
            // From behind the engine, looking at the ground beyond it: the book's Engines seal, Aim here, Loose!
            s.run("rex at 2000.5 64 -12003", "rex look 180 10", "tick 1", "rex key R", "rex click 52 135", "tick 1",
                    "rex click 295 168", "tick 1", "rex click 380 168", "tick 1");
            String told = s.told("rex");
            assertTrue(told.contains("laid on the spot, 9 m from you."), told);
            assertNotNull(EngineAim.laid(gun, s.host().player("rex").m_20148_()));
            assertTrue(told.contains("1 has no shot: put shot in the gunner's pack"), told);
            // His crew idle, the engine turns its turret onto the spot, north of it, and raises the barrel to reach it.
            s.run("tick 140");
            Machine engine = (Machine) gun;
            assertEquals(180.0F, Math.abs(engine.getTurretYaw(1.0F)), 0.01F);
            assertTrue(engine.getTurretPitchDest() > 0 && engine.getTurretPitch() == engine.getTurretPitchDest());
        }
    }

    /** Siege Machine Compat's fire key sends its packet, which the mod answers as the book's Loose!. */
    @Test
    void theFireKeyLoosesTheCrewedEngineWithoutTheBook() {
        try (Started s = Started.client("rex", "siegemachines", "siege_machine_compat")) {
            BowmanEntity bow = crewed(s);
            s.run("rex give minecraft:arrow 16", "rex interact " + bow.m_19879_(), "rex click 186 230 shift",
                    "rex key escape", "tick 20", "rex key V");
            String told = s.told("rex");
            assertTrue(told.contains("1 loose"), told);
        }
    }

    @Test
    void aCrewmanStruckOnHisEngineLeavesItToFightAndGoesBackOnceHisFoeIsDown() {
        try (Started s = Started.client("rex")) {
            AbstractRecruitEntity bow = crewed(s);
            Entity gun = bow.m_20202_();
            s.run("bob at 2002 64 -11998", "bob hit " + bow.m_19879_() + " 1");
            assertNull(bow.m_20202_());
            assertEquals(s.host().player("bob"), bow.m_5448_());
            ServerPlayer bob = s.host().player("bob");
            while (bob.m_6084_()) s.run("rex hit bob 100");
            s.run("tick 20");
            assertEquals(gun, bow.m_20202_());
        }
    }

    /** Leaves in the bolt's way, alice behind them: the leaf hit goes through the guard as any hit does. */
    @Test
    void aBoltHisCrewLoosesOnAForeignRealmsGroundInPeaceIsStoppedAndHeIsWarned() {
        try (Started s = Started.client("rex", "siegemachines", "siege_machine_compat")) {
            s.run("alice at 2000 64 -11930").found("alice", "Avalon", "Camelot");
            for (int x = 1995; x <= 2005; x++)
                for (int y = 64; y <= 70; y++) s.run("alice place minecraft:oak_leaves " + x + " " + y + " -11980");
            BowmanEntity bow = crewed(s);
            // Arrows into his pack; from behind the engine, the book's Aim here on Avalon's leaves south of it.
            s.run("alice at 2000 64 -11978", "rex give minecraft:arrow 16", "rex interact " + bow.m_19879_(),
                    "rex click 186 230 shift", "rex key escape", "rex at 2000.5 64 -12003", "rex look 0 3", "tick 1",
                    "rex key R", "rex click 52 135", "tick 1", "rex click 295 168", "tick 20");
            String told = s.told("rex");
            assertTrue(told.contains("Avalon is not at war with you — declare war before you lay siege."), told);
            assertEquals(20.0F, s.host().player("alice").m_21223_());
        }
    }

    @Test
    void aCulverinKickedBackByItsShotIsWalkedBackToWhereItFiredUntilAPlayerFiresIt() {
        try (Started s = Started.client("rex", "siegemachines", "siege_machine_compat")) {
            s.run("rex at 2000.5 64 -12000", "rex give siegemachines:culverin", "rex look 0 60", "rex use 2000 63 -11998");
            AbstractRecruitEntity bow = s.hire("rex", "bowman", 2001, -12000);
            s.run("rex look 0 20", "tick 1", "rex key R", "rex click 52 50", "rex click 378 144", "tick 1", "rex key escape",
                    "rex give siegemachines:cannonball 1", "rex interact " + bow.m_19879_(), "rex click 186 230 shift",
                    "rex key escape");
            Entity gun = bow.m_20202_();
            double home = gun.m_20189_();
            s.run("rex at 2000.5 64 -12003", "rex look 0 5", "tick 1", "rex key R", "rex click 52 135", "tick 1",
                    "rex click 295 168", "tick 1", "rex key escape", "tick 7");
            assertTrue(gun.m_20189_() < home - 0.4, "kicked back by its shot");
            s.run("tick 20");
            assertTrue(gun.m_20189_() > home - 0.21, "walked back to where it fired");
            // His company off it from the book and at his side, rex gets on and fires it himself: the place is forgotten.
            s.run("rex key R", "rex click 52 50");
            s.run("rex click " + s.at("rex", "Dismount"), "tick 1");
            assertFalse(bow.m_20191_().m_82381_(gun.m_20191_()), "set down beside the gun");
            s.run("rex click " + s.at("rex", "Follow me"), "tick 40", "rex key escape", "rex interact " + gun.m_19879_(),
                    "rex look 0 -20", "rex give siegemachines:cannonball 1", "tick 80", "rex shoot", "tick 6");
            assertEquals(gun, s.host().player("rex").m_20202_());
            assertTrue(gun.m_20189_() < home - 0.4, "kicked back by his shot");
            assertFalse(gun.getPersistentData().m_128441_("wsHome"), "a player's shot forgets the crew's firing place");
        }
    }

    /** alice sets a culverin down aslant, gets on and crouches off it: she stands beside it on the ground, not on it. */
    @Test
    void aRiderOffAGunTurnedAslantIsSetDownBesideIt() {
        try (Started s = Started.server()) {
            s.run("alice at 2000.5 64 -12000", "alice give siegemachines:culverin", "alice look 45 60", "alice use 2000 63 -11998");
            ServerPlayer alice = s.host().player("alice");
            Entity gun = alice.m_284548_().m_6443_(Machine.class, alice.m_20191_().m_82400_(8), m -> true).get(0);
            s.run("alice interact " + gun.m_19879_(), "alice sneak on", "tick 1");
            assertNull(alice.m_20202_());
            assertFalse(alice.m_20191_().m_82381_(gun.m_20191_()), "clear of the gun");
            assertEquals(gun.m_20186_(), alice.m_20186_());
        }
    }

    /** Sent to the nearest free horse from his soldier screen, he walks to it and rides; off it, the book's Mount up at the sky sends him back. */
    @Test
    void aManToldToMountGoesToHisMountAndGetsOn() {
        try (Started s = Started.client("rex")) {
            s.run("rex at 2000.5 64 -12000");
            AbstractRecruitEntity bow = s.hire("rex", "bowman", 2001, -12000);
            s.run("spawn minecraft:horse 2006 64 -12005", "rex interact " + bow.m_19879_(), "tick 5");
            s.run("rex click " + s.at("rex", "Mount"), "tick 1", "rex key escape", "tick 100");
            Entity horse = bow.m_20202_();
            assertTrue(horse instanceof net.minecraft.world.entity.animal.horse.Horse, "he rides the horse");
            s.run("rex interact " + bow.m_19879_(), "tick 5");
            s.run("rex click " + s.at("rex", "Dismount"), "tick 10", "rex key escape", "rex at 2000.5 64 -12000",
                    "rex look 0 -60", "tick 1", "rex key R", "rex click 52 50");
            assertFalse(bow.m_20159_() || bow.m_20191_().m_82381_(horse.m_20191_()), "off, beside the horse");
            s.run("rex click " + s.at("rex", "Mount up"), "tick 1", "rex key escape", "tick 100");
            assertEquals(horse, bow.m_20202_());
        }
    }
}
