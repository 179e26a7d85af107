/*
 * Runs a server or client harness per test, drives combat through typed commands, then reads
 * messages, held items and the values the server keeps for each player. Several tests rewrite
 * DrarozaConfig statics. The war clocks are captured once at class load and put back by
 * restoreWarSettings after each test, while the combat tag is put back in its own finally. atWar
 * sets up the war between two freshly founded realms that the war tests build on.
 */
package com.draroza.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

import net.minecraft.server.level.ServerPlayer;

/** Blows between players (the combat tag and its logout, the cap on a hit, keepsakes), the hurt log, war disease and the muzzle blast. */
class CombatJobsTest {
    /**
     * Read once when the class loads, before any test lowers them, so these are the values every
     * later test must see again.
     */
    private static final long PROTECTION = DrarozaConfig.NEW_REALM_PROTECTION_MS, MUSTER = DrarozaConfig.WAR_MUSTER_MS;

    @Test
    void aTaggedPlayerWhoLogsOutDropsHisGearButNotOnceTheTagHasLapsed() {
        // Kept so the finally can restore the tag length this test sets to zero.
        long tag = DrarozaConfig.COMBAT_TAG_MS;
        try (Started s = Started.server()) {
            // carol's blow tags bob, so leaving straight after counts as a combat log.
            s.run("bob at 100 64 -12000", "bob give minecraft:bread 5", "carol at 101 64 -12000", "carol hit bob");
            assertTrue(s.told("bob").contains("In combat — logging out now will drop your gear!"));
            s.run("bob leave");
            assertTrue(s.told("carol").contains("bob combat-logged and dropped their gear!"));

            // A zero-length tag lapses at once; the 20 ticks let the server tell dave before he
            // leaves, so no drop follows.
            DrarozaConfig.COMBAT_TAG_MS = 0;
            s.run("dave at 102 64 -12000", "dave give minecraft:bread 5", "carol hit dave", "tick 20");
            assertTrue(s.told("dave").contains("You are no longer in combat."));
            s.run("dave leave");
            assertFalse(s.told("carol").contains("combat-logged"));
            // Each logs in again (after a restart too) with what he had when he left.
            s.restart().run("bob at 100 64 -12000", "dave at 102 64 -12000");
            // bob dropped his gear when he combat-logged, so his first slot, where the bread went,
            // holds nothing; dave kept his 5 loaves.
            assertTrue(s.host().player("bob").m_150109_().m_8020_(0).m_41619_());
            assertEquals(5, s.host().player("dave").m_150109_().m_8020_(0).m_41613_());

            // A blow between members of one realm tags no one.
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            // erin joins Avalon before the blow, so alice strikes a member of her own realm.
            s.run("erin at 10 64 -12000", "alice /realm invite erin", "erin /realm join Avalon", "alice hit erin");
            assertFalse(s.told("erin").contains("In combat"));
        } finally {
            DrarozaConfig.COMBAT_TAG_MS = tag;
        }
    }

    @Test
    void noBlowBetweenPlayersTakesMoreThanThreeFifthsOfHealthAndAHalberdStrikesLighter() {
        try (Started s = Started.server()) {
            s.run("bob at 100 64 -12000", "carol at 101 64 -12000", "alice at 102 64 -12000",
                    "alice hit bob 15", "alice give spartanweaponry:iron_halberd", "alice hit carol 10");
            // The cap is three fifths of a full 20, so alice's 15 is held to 12 and bob is left 8;
            // carol's 10 with the halberd leaves her 15.5.
            assertEquals(8.0F, s.host().player("bob").m_21223_());
            assertEquals(15.5F, s.host().player("carol").m_21223_());
        }
    }

    @Test
    void aCrossbowBoltStrikesLighterAndArrowsThatKillAFoeInWarScore() {
        try (Started s = Started.server()) {
            atWar(s).run("bob at 0 64 -11995", "alice give minecraft:crossbow", "alice give minecraft:arrow 4", "alice use", "tick 2");
            // The bolt's 7 (3.15 blocks a tick, 2 a block) is cut to 55%.
            assertEquals(16.15F, s.host().player("bob").m_21223_(), 0.01F);
            // Of alice's 4 arrows the crossbow took one, leaving three for the shortbow's three
            // loosings.
            s.run("alice give tfc_arch:shortbow", "alice select 2");
            for (int i = 0; i < 3; i++) s.run("alice use", "tick 2");
            s.run("alice /realm war status");
            String told = s.told("alice");
            assertTrue(told.contains("score +60 for you"), told);
        }
    }

    /** carol stands half a block behind alice, so close that the bolt starts within her reach: it passes her by. */
    @Test
    void aBoltLoosedBesideAManIsNotStoppedByHim() {
        try (Started s = Started.server()) {
            // carol at z -12000.5 is between alice and bob, who stands 5 blocks south at -11995.
            s.run("alice at 100.5 64 -12000", "carol at 100.5 64 -12000.5", "bob at 100.5 64 -11995",
                    "alice give minecraft:crossbow", "alice give minecraft:arrow 4", "alice use", "tick 2");
            // carol is untouched, while bob takes the same cut bolt as in the crossbow test.
            assertEquals(20.0F, s.host().player("carol").m_21223_());
            assertEquals(16.15F, s.host().player("bob").m_21223_(), 0.01F);
        }
    }

    @Test
    void wornArmourTakesItsShareOfABlow() {
        try (Started s = Started.server()) {
            // Diamond chest and iron boots at War Gear's tiers: armour 9, toughness 3 take 2.15 off 10.
            s.run("alice at 100 64 -12000", "bob at 101 64 -12000", "alice give minecraft:diamond_chestplate", "alice use",
                    "alice give minecraft:iron_boots", "alice use", "tick 1", "bob hit alice 10");
            // The small tolerance allows for float rounding in the armour sums.
            assertEquals(12.145F, s.host().player("alice").m_21223_(), 0.001F);
        }
    }

    @Test
    void theDeadKeepTheirKeepsakesAndDropTheRest() {
        try (Started s = Started.server()) {
            s.run("bob at 100 64 -12000", "bob give minecraft:bow", "bob give minecraft:bread 5", "alice at 101 64 -12000",
                    "alice hit bob 12", "alice hit bob 12");
            assertTrue(s.told("bob").contains("Your keepsakes stayed with you: item.minecraft.bow"));
            ServerPlayer bob = s.host().player("bob");
            assertEquals("minecraft:bow", net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .m_7981_(bob.m_150109_().m_8020_(0).m_41720_()).toString());
            assertTrue(bob.m_150109_().m_8020_(1).m_41619_());
        }
    }

    @Test
    void hurtFromTheWorldIsLoggedWhenThePlayerLeavesButNotABlow() {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Swaps stdout so the mod's log lines land in a buffer the test can read.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try (Started s = Started.server()) {
            s.run("bob at 100 64 -12000", "explode 101 63 -12000 2", "alice at 102 64 -12000", "alice hit bob", "bob leave");
        } finally {
            System.setOut(console);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        // The explosion bob stood beside is summed in his log line when he leaves.
        assertTrue(logged.contains("/INFO] [Draroza]: [Draroza] hurt bob at 100 64 -12000 (last minute, before armour): minecraft:explosion x1 = "), logged);
        // alice's blow is not among the logged causes.
        assertFalse(logged.contains("minecraft:player x"), logged);
    }

    @Test
    void inWarAFoeOnTheEnemysLandFallsIllInTimeButAStrangerNever() {
        try (Started s = Started.server()) {
            atWar(s).run("bob at 5 64 -11995", "carol at 6 64 -11995");
            String ill = "The camp's spoiled rations have made you ill.";
            boolean sick = false;
            // Each pass is one minute of ticks, up to 400 minutes; the loop stops as soon as bob
            // is told he is ill.
            for (int minute = 0; minute < 400 && !sick; minute++) sick = s.run("tick 1200").told("bob").contains(ill);
            assertTrue(sick);
            // carol belongs to no realm, so nothing she ever received may carry the illness line.
            assertTrue(s.host().player("carol").received.stream().noneMatch(c -> c.getString().contains(ill)));
        }
    }

    @Test
    void aCannonballLeavingTheMuzzleIsHeardNearby() {
        try (Started s = Started.client("alice")) {
            // The cannonball appears 6 blocks above and 5 north of alice.
            s.run("alice at 3 64 -11985", "spawn siegemachines:cannonball 3 70 -11990");
            assertTrue(s.told("alice hears").startsWith("explosionoverhaul:explode_close_power_2_"));
        }
    }

    @AfterEach
    void restoreWarSettings() {
        // Restores the clocks atWar lowers, whether or not a test used it.
        DrarozaConfig.NEW_REALM_PROTECTION_MS = PROTECTION;
        DrarozaConfig.WAR_MUSTER_MS = MUSTER;
    }

    /** Avalon (alice) at war with Britannia (bob), new realms unprotected and no muster. */
    private static Started atWar(Started s) {
        // With no new-realm protection and no muster, the declared war is live once the ticks
        // below have run.
        DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
        DrarozaConfig.WAR_MUSTER_MS = 0;
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
        // alice is given 4 gold before she declares; the 100 ticks let the war begin before the
        // caller's next step.
        return s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100");
    }
}
