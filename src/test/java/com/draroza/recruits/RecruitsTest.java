/*
 * Client and server tests of recruit armies cover several rules: hiring into companies by kind,
 * per-lord and per-realm caps set from a tuning file, which chests may feed upkeep, the operator
 * lock on the faction screen, desertion, and out-of-supply notices. Tuning is written to the
 * config directory and takes effect through a restart of the session, so each capped test writes
 * first and restarts after. Helpers read a recruit's company name through the Recruits group
 * manager and place or set a chest beside a player.
 */
package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;

/** Recruit armies on the Recruits mod: the hiring caps, companies, the faction lock, loyalty and desertion. */
class RecruitsTest {

    /** The owner's tuning file, read at the next start. */
    private static void tuning(String json) throws Exception {
        // writeString replaces the whole file, so each call drops any keys written by an earlier
        // call.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json"), json);
    }

    private static String company(AbstractRecruitEntity r) {
        // A man with no group, or with a group the manager does not know, yields null instead of
        // throwing.
        RecruitsGroup g = r.getGroup() == null ? null : RecruitEvents.recruitsGroupsManager.getGroup(r.getGroup());
        return g == null ? null : g.getName();
    }

    /** A chest {@code dx} blocks east of the player's feet: placed by the player, or found there when {@code byHand} is false. */
    private static BlockPos store(Started s, String who, int dx, boolean byHand) {
        ServerPlayer p = s.host().player(who);
        // The chest goes dx blocks along x from the player's block, at the same height.
        BlockPos pos = p.m_20183_().m_7918_(dx, 0, 0);
        if (byHand) s.run(who + " place minecraft:chest " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        else p.m_284548_().m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        return pos;
    }

    @Test
    void eachHireIsFiledIntoTheCompanyOfHisKind() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000");
            AbstractRecruitEntity foot = s.hire("alice", "recruit", 2001, -12000);
            AbstractRecruitEntity bow = s.hire("alice", "bowman", 2002, -12000);
            AbstractRecruitEntity foot2 = s.hire("alice", "recruit", 2003, -12000);
            assertEquals("Infantry", company(foot));
            assertEquals("Bowmen", company(bow));
            // Two hires of the same kind share one group id, so each kind maps to one company and
            // not to a company per hire.
            assertEquals(foot.getGroup(), foot2.getGroup());
        }
    }

    @Test
    void aLordAtHisOwnCapIsRefusedAndTheRefusedManStaysUnfiledButNotAnOperatorInCreative() throws Exception {
        try (Started s = Started.client("alice")) {
            tuning("{\"RECRUITS_PER_PLAYER\": 1}");
            // The restart picks up the cap of 1 written just before it.
            s.restart().run("alice at 2000 64 -12000");
            s.hire("alice", 2001, -12000);
            AbstractRecruitEntity refused = s.hire("alice", 2002, -12000);
            assertTrue(s.told("alice").contains("You already keep 1 men -- no lord may keep more than 1."));
            // The refused man stays without an owner and without a group, so a refusal files him
            // nowhere.
            assertNull(refused.getOwnerUUID());
            assertNull(refused.getGroup());

            s.run("alice op", "alice /gamemode creative");
            assertEquals("Set own game mode to Creative Mode", s.told("alice"));
            // As a creative operator, alice hires past the same cap of 1, and the man is filed as
            // Infantry.
            assertEquals("Infantry", company(s.hire("alice", 2003, -12000)));
        }
    }

    @Test
    void aRealmWhoseHostIsFullRefusesEveryMember() throws Exception {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000").found("alice", "North", "Kingsford");
            s.run("bob at 2010 64 -12000", "alice /realm invite bob", "bob /realm join North");
            s.hire("alice", 2001, -12000);
            // A realm feeds two men, whatever its tier; bob plays now, with room for one man of his own.
            tuning("{\"REALM_ARMY_BASE\": 2, \"REALM_ARMY_PER_TIER\": 0}");
            // Restarting as bob makes the new tuning take effect with bob as the playing client.
            s.restart("bob").run("bob at 2010 64 -12000");
            assertNotNull(s.hire("bob", 2011, -12000).getOwnerUUID());
            assertNull(s.hire("bob", 2012, -12000).getOwnerUUID());
            assertTrue(s.told("bob").contains("North already keeps 2 men, all a"), "alice's man counts against bob");
        }
    }

    @Test
    void menDrawUpkeepOnlyFromAStoreTheirLordPlacedAndNeverOnForeignLand() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "North", "Kingsford").run("bob at 0 64 -12000");
            ServerPlayer alice = s.host().player("alice"), bob = s.host().player("bob");
            ServerLevel level = alice.m_284548_();
            // Three chests are set up: alice places one at 2, one is set in the level at 4, and
            // bob places one at 6. Both players stand on the same spot inside North.
            BlockPos hers = store(s, "alice", 2, true), found = store(s, "alice", 4, false), his = store(s, "bob", 6, true);
            // null means no refusal: only the owner's own placed store passes.
            assertNull(UpkeepStores.storeRefusal(level, alice.m_20148_(), hers));
            assertEquals("Your men draw upkeep only from a store you placed yourself.",
                    UpkeepStores.storeRefusal(level, bob.m_20148_(), hers));
            assertEquals("Your men draw upkeep only from a store you placed yourself.",
                    UpkeepStores.storeRefusal(level, alice.m_20148_(), found));
            // For bob's own chest, the land message is returned, so placing a store does not clear
            // it when it stands on another realm's land.
            assertEquals("That store stands on North's land: your men will not draw upkeep from a foreign realm.",
                    UpkeepStores.storeRefusal(level, bob.m_20148_(), his));
        }
    }

    @Test
    void onlyOperatorsMayFoundOrJoinRecruitsFactions() {
        try (Started s = Started.client("bob")) {
            // Recruits' faction screen (its key, U): a name typed in its box, then Create.
            s.run("bob at 0 64 -12000", "bob key U", "bob click 160 88", "bob type Wolves");
            // The first Create is refused for a non-operator. After op, the same click founds
            // Wolves.
            s.run("bob click " + s.at("bob", "Create"));
            assertTrue(s.told("bob").contains("Draroza's realms are the only factions here — /realm found to raise one."));
            s.run("bob op", "bob click " + s.at("bob", "Create"));
            assertEquals("You founded the faction Wolves.", s.told("bob"));

            // A second restart, as alice, opens the faction screen where bob's Wolves already
            // exists.
            s.restart("alice").run("alice at 0 64 -12000", "alice key U");
            s.run("alice click " + s.at("alice", "Join"));
            assertTrue(s.told("alice").contains("Realms are joined by invitation — /realm join, not the Recruits faction screen."));
            s.run("alice op", "alice click " + s.at("alice", "Join"));
            assertEquals("You joined the faction Wolves.", s.told("alice"));
            // "(2)" shows both bob and alice in Wolves after the operator join.
            assertTrue(s.run("alice screen").told("alice screen").contains("Wolves (2)"));
        }
    }

    @Test
    void aVeteranAtHisBreakingPointDesertsButAGreenRecruitServesOn() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000").found("alice", "North", "Kingsford");
            AbstractRecruitEntity veteran = s.hire("alice", "recruit", 2001, -12000), green = s.hire("alice", "recruit", 1999, -12000);
            // No line sets a man's temper or puts him 45 minutes (a wall-clock window) into his service.
            RecruitLoyalty.seed(veteran, "craven", 0);
            RecruitLoyalty.seed(green, "craven", 0);
            veteran.getPersistentData().m_128356_("wsBornMs", 1L);
            // Over 1200 ticks (60 s), the veteran loses his owner and is marked a deserter, while
            // the green man keeps his owner.
            s.run("tick 1200");
            assertNull(veteran.getOwnerUUID());
            assertTrue(RecruitLoyalty.isDeserter(veteran));
            assertNotNull(green.getOwnerUUID());
            String told = s.told("alice");
            assertTrue(told.contains("has deserted North."), told);
        }
    }

    @Test
    void aLordIsToldNothingWhileHisMenStayInSupplyAndToldWhenTheyLeaveIt() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 -12000").found("alice", "North", "Kingsford");
            // A chunk beyond the fief: the realm has land, so its men can be out of supply.
            s.run("alice at 70 64 -12000", "alice give minecraft:oak_log 12", "alice /realm claim");
            s.hire("alice", "recruit", 71, -12000);
            s.hire("alice", "bowman", 69, -12000);
            s.run("alice key R", "alice click 52 45");
            // Both men are ordered to follow alice, so moving her later draws them out of the
            // realm's reach.
            s.run("alice click " + s.at("alice", "Follow me"), "alice key escape");
            s.told("alice");
            s.run("tick 1200");
            String told = s.told("alice");
            // Over 1200 ticks inside supply, no message may mention supply at all.
            assertFalse(told.contains("supply"), told);

            // She goes on east and her men walk after her, out of the realm's reach.
            s.run("alice at 250 64 -12000", "tick 1000");
            // At x 250, about 180 blocks beyond the claim, 1000 ticks must bring the out-of-supply
            // notice.
            told = s.told("alice");
            assertTrue(told.contains("Your men are out of supply."), told);
        }
    }
}
