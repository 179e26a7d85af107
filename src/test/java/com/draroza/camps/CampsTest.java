/*
 * Drives a started server through camp life and then reads CampState directly to check it. An
 * operator sites a camp with the debug command, and two hundred ticks of sweep build and man it.
 * The tests then check its ghosts, props, retirement, restarts, rumours, raids, contracts and kill
 * credit. sitedAndManned is the shared first step and returns the one camp in state. Two tests
 * change that Camp object's stance and archetype in place, so they rely on the server reading the
 * same object. Each told read is treated as only what arrived since the last read, as the
 * told-once check shows.
 */
package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.realm.Realms;
import com.draroza.war.War;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Bandit and levy camps: siting, building and manning on the sweep, the camp commands, raids and contracts. */
class CampsTest {

    /** An op inside the known world sites a camp; the sweep builds it and mans it; its id is printed. */
    private static Camp sitedAndManned(Started s) {
        // The point 2000 -12000 is inside the known world; the origin, as
        // noCampIsSitedOutsideTheKnownWorld shows, is not.
        s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn");
        assertTrue(s.told("alice").contains("Sited"));
        // Two hundred ticks let the sweep both build and man the camp before its state is read
        // back.
        s.run("tick 200");
        // Takes the first value of the camp map, so it is the sited camp only while no other camp
        // exists.
        return CampState.get(s.host().server()).camps.values().iterator().next();
    }

    @Test
    void aSitedCampIsBuiltAndMannedOnTheSweep() {
        try (Started s = Started.server()) {
            Camp c = sitedAndManned(s);
            assertEquals(1, CampState.get(s.host().server()).camps.size());
            assertTrue(c.built, "built");
            assertFalse(c.ghosts.isEmpty(), "manned");
            ServerLevel level = s.host().server().m_129783_();
            for (UUID g : c.ghosts) {
                Entity e = level.m_8791_(g);
                assertNotNull(e, "ghost in the world");
                // Each ghost carries its camp's id under the persistent key wsCamp, which ties the
                // man back to his camp.
                assertEquals(c.id, e.getPersistentData().m_128461_("wsCamp"));
            }
        }
    }

    @Test
    void aBuiltCampsBlocksAreItsPropsAndStandAfterARestart() {
        try (Started s = Started.server()) {
            Camp c = sitedAndManned(s);
            s.run("alice /wsdebug camp info " + c.id);
            String info = s.told("alice");
            assertFalse(c.props.isEmpty());
            // The count printed by the info command must agree with the props list held in state.
            assertTrue(info.contains("props " + c.props.size()), info);
            s.restart();
            ServerLevel level = s.host().server().m_129783_();
            // Props are read from the reloaded state; each holds a packed block position and the
            // hash code of that block's registry id string.
            for (long[] p : CampState.get(s.host().server()).byId(c.id).props) {
                BlockState st = level.m_8055_(BlockPos.m_122022_(p[0]));
                // A block at a prop's spot whose registry id hashes differently means the camp did
                // not stand after the restart; the block state is printed on failure.
                assertEquals((int) p[1], BuiltInRegistries.f_256975_.m_7981_(st.m_60734_()).toString().hashCode(), st.toString());
            }
        }
    }

    @Test
    void noCampIsSitedOutsideTheKnownWorld() {
        try (Started s = Started.server()) {
            // At the origin no candidate site passes, so nothing is added to state.
            s.run("alice op", "alice at 0 64 0", "alice /wsdebug camp spawn");
            assertTrue(s.told("alice").contains("No site passed the ladder"));
            assertTrue(CampState.get(s.host().server()).camps.isEmpty());
        }
    }

    @Test
    void campCommandsAreForOperatorsAndAnUnknownIdFails() {
        try (Started s = Started.server()) {
            // Bob is no operator, so his spawn is refused; alice is made one before asking about
            // an id that does not exist.
            s.run("bob /wsdebug camp spawn");
            assertFalse(s.told("bob").contains("Sited"));
            assertTrue(CampState.get(s.host().server()).camps.isEmpty());
            s.run("alice op", "alice /wsdebug camp info nope");
            assertTrue(s.told("alice").contains("No such camp."));
        }
    }

    @Test
    void aDoomedCampIsRetiredWithItsMenAndItsIdIsNeverReused() {
        try (Started s = Started.server()) {
            Camp c = sitedAndManned(s);
            UUID ghost = c.ghosts.iterator().next();
            // The doom takes effect on the sweep, hence two hundred ticks before state is read.
            s.run("alice /wsdebug camp doom " + c.id, "tick 200");
            CampState cs = CampState.get(s.host().server());
            assertNull(cs.byId(c.id));
            // The id is kept in retiredIds rather than simply dropped, which is what keeps it from
            // being handed out again.
            assertTrue(cs.retiredIds.contains(c.id));
            assertNull(s.host().server().m_129783_().m_8791_(ghost), "his men are gone");
        }
    }

    @Test
    void campsAndTheirMenSurviveARestart() {
        try (Started s = Started.server()) {
            Camp c = sitedAndManned(s);
            // The head count is taken before the restart to compare with the reloaded camp.
            int men = c.ghosts.size();
            s.restart();
            Camp back = CampState.get(s.host().server()).byId(c.id);
            assertNotNull(back);
            assertTrue(back.built);
            assertEquals(men, back.ghosts.size());
            for (UUID g : back.ghosts) assertNotNull(s.host().server().m_129783_().m_8791_(g), "his men are still there");
            // Alice is made op again after the restart; the list must still name the camp's id.
            s.run("alice op", "alice /wsdebug camp list");
            assertTrue(s.told("alice").contains(c.id));
        }
    }

    @Test
    void rumourOfACampComesOncePerStageAndNotToThoseWhoSilencedIt() {
        try (Started s = Started.server()) {
            Camp c = sitedAndManned(s);
            // Bob and carol stand 300 blocks east of the camp, so it lies to their west; carol
            // turns camp alerts off first.
            s.run("bob at " + (c.x + 300) + " 64 " + c.z, "carol at " + (c.x + 300) + " 64 " + c.z,
                    "carol /alerts camps off", "tick 40");
            assertTrue(s.told("bob").contains("Cookfire smoke rises to the west"));
            assertFalse(s.told("carol").contains("Cookfire"));
            // Another forty ticks at the same distance must bring no second rumour.
            s.run("tick 40");
            assertFalse(s.told("bob").contains("Cookfire"), "told once");
            // At 100 blocks bob is in a nearer stage, which brings a new message that names the
            // camp and the distance.
            s.run("bob at " + (c.x + 100) + " 64 " + c.z, "tick 40");
            assertTrue(s.told("bob").contains("You hear the camp of " + c.name + " close by, to the west (~100 blocks)"));
        }
    }

    @Test
    void raidNeedsACampAtHandAndTurnsAPeacefulCampHostileWithAGrudge() {
        try (Started s = Started.server()) {
            // Before any camp is sited, raid fails for want of one.
            s.run("alice /raid");
            assertTrue(s.told("alice").contains("no camp near enough"));
            Camp c = sitedAndManned(s);
            // Stance 0, archetype 0 and bornHostile false make the camp peaceful, as the info line
            // that follows confirms.
            c.stance = 0;
            c.archetype = 0;
            c.bornHostile = false;
            s.run("alice /wsdebug camp info " + c.id);
            assertTrue(s.told("alice").contains("stance neutral · size"));
            // Alice stands on the camp's own coordinates so it is near enough to raid.
            s.run("alice at " + c.x + " " + c.y + " " + c.z, "alice /raid");
            assertTrue(s.told("alice").contains("You have raised a raid against"));
            assertTrue(c.hostile());
            s.run("alice /wsdebug camp info " + c.id);
            // The stance now records that the camp was made hostile, not born so, and the raider's
            // UUID goes into loneGrudges.
            assertTrue(s.told("alice").contains("stance hostile (we made them brigands) · size"));
            assertTrue(c.loneGrudges.containsKey(s.host().player("alice").m_20148_()));
        }
    }

    @Test
    void aRealmAtWarHiresALevyCampsMenAndTheyGoHomeWhenTheWarEnds() {
        try (Started s = Started.server()) {
            Camp c = sitedAndManned(s);
            c.stance = 0;
            c.archetype = 0;
            // Alice founds North and takes four gold coins, the coin the contract takes.
            s.found("alice", "North", "Kingsford").run("alice give lithiccoins:coin/bust/gold 4");
            RealmState st = RealmState.get(s.host().server());
            // A war is put straight into RealmState, active, with North as attacker, so North
            // counts as at war.
            War w = new War();
            w.id = "w1";
            w.attackerId = Realms.byName(st, "North").id;
            w.defenderId = "south";
            w.state = "active";
            st.wars.put(w.id, w);
            // Drains earlier messages so the next read holds only the contract's reply.
            s.told("alice");
            s.run("alice at " + c.x + " " + c.y + " " + c.z, "alice /contract");
            assertTrue(s.told("alice").contains("Their captain takes your coin."));
            ServerLevel level = s.host().server().m_129783_();
            UUID alice = s.host().player("alice").m_20148_();
            // Every man of the camp now has alice as his owner.
            for (UUID g : c.ghosts) assertEquals(alice, ((AbstractRecruitEntity) level.m_8791_(g)).getOwnerUUID());
            s.run("alice /contract");
            assertTrue(s.told("alice").contains("is already under contract."));

            // Changing only the war's state field is enough; the sweep then leaves the men
            // ownerless and clears the contracts.
            w.state = "ended";
            s.run("tick 200");
            for (UUID g : c.ghosts) assertNull(((AbstractRecruitEntity) level.m_8791_(g)).getOwnerUUID());
            assertTrue(CampState.get(s.host().server()).contracts.isEmpty());
        }
    }

    @Test
    void contractAtACampNeedsARealm() {
        try (Started s = Started.server()) {
            s.run("alice /contract");
            assertTrue(s.told("alice").contains("no camp near enough to treat with"));
            Camp c = sitedAndManned(s);
            s.run("alice at " + c.x + " " + c.y + " " + c.z, "alice /contract");
            assertTrue(s.told("alice").contains("You are not in a realm."));
        }
    }

    @Test
    void aLordsManWhoStrikesACampsManGetsHisLordCaughtAndHisKillIsCreditedToTheLord() {
        try (Started s = Started.client("alice")) {
            Camp c = sitedAndManned(s);
            ServerLevel level = s.host().server().m_129783_();
            Entity ghost = level.m_8791_(c.ghosts.iterator().next());
            // The camp's other men are taken away, so no stray shot of theirs has the kill.
            for (UUID g : c.ghosts) if (level.m_8791_(g) instanceof AbstractRecruitEntity e && e != ghost) e.m_146870_();
            // The ghost's block column, floored; alice and her hired man stand one block east of
            // it.
            int x = (int) Math.floor(ghost.m_20185_()), z = (int) Math.floor(ghost.m_20189_());
            s.run("alice at " + (x + 1) + " 64 " + z, "alice give tfc:stone/javelin/sedimentary");
            AbstractRecruitEntity man = s.hire("alice", x + 1, z);
            // The javelin from her hotbar into his main hand, on his inventory screen; then he is posted where he
            // stands, and from the book's Garrison page the watch challenges any stranger.
            s.run("alice interact " + man.m_19879_(), "alice click 168 230", "alice click 168 121", "alice key escape",
                    "alice look 0 90", "alice key R", "alice click 390 71", "alice click 52 105");
            // The garrison option is found by its label foes, beasts; alice then walks twelve
            // blocks south, away from her man.
            s.run("alice click " + s.at("alice", "foes, beasts"), "alice key escape", "alice at " + x + " 64 " + (z + 12));
            s.run("tick 40");
            // The camp sees her man strike and tells his lord, alice, that she was caught.
            assertTrue(s.told("alice").contains("catches you striking one of their men"));
            // His kill is put to her name; should it wipe the camp, its tally of kills becomes her grudge.
            UUID her = s.host().player("alice").m_20148_();
            // Waits up to 600 ticks, one at a time, until her UUID appears in kills or
            // loneGrudges, since the fight must play out first.
            for (int i = 0; i < 600 && !c.kills.containsKey(her) && !c.loneGrudges.containsKey(her); i++) s.run("tick 1");
            // Passes if exactly one kill is credited to her, or if the camp was wiped once and her
            // tally became a grudge.
            assertTrue(Integer.valueOf(1).equals(c.kills.get(her)) || c.wipes == 1 && c.loneGrudges.containsKey(her));
        }
    }
}
