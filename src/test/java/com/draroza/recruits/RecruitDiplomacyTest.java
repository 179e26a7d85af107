/*
 * Two scenario tests drive a started game through typed command lines and then check a recruit's
 * target and the health of those involved. Each test opens a Started session in
 * try-with-resources, so the session is closed even when an assertion fails. The steps run in
 * order because each one relies on the world state that the earlier lines left behind.
 */
package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;

/** Diplomacy: a realm's men never take a friend for their target. */
class RecruitDiplomacyTest {

    @Test
    void aPostsManTurnsOnAStrangerWhoStruckHimButNotOnceSheJoinsTheRealmNorDoesHerBlowLand() {
        try (Started s = Started.client("alice")) {
            // found is chained after run, so the realm is founded with alice already standing at
            // her post.
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("alice give minecraft:emerald 8", "spawn recruits:recruit 1 64 -11999");
            ServerPlayer alice = s.host().player("alice");
            // Only one recruit is spawned near alice, so the first recruit returned by this level
            // query is he.
            AbstractRecruitEntity man = alice.m_284548_().m_6443_(AbstractRecruitEntity.class,
                    alice.m_20191_().m_82400_(8), r -> true).get(0);
            // Hired on his hire screen, then posted from the command book where alice stands.
            s.run("alice interact " + man.m_19879_(), "alice click 185 127", "tick 1", "alice key R", "alice click 390 71");
            assertTrue(s.told("alice").contains("now keep watch at 0, 64, -12000"));
            s.run("carol at 3 64 -11998", "carol hit " + man.m_19879_() + " 1", "tick 40");
            ServerPlayer carol = s.host().player("carol");
            // The forty ticks give him time to turn on carol before his target is checked.
            assertEquals(carol, man.m_5448_(), "the stranger who struck him is his foe");
            s.run("alice /realm invite carol", "carol /realm join Avalon", "tick 40");
            // Checking on every tick for 40 ticks, rather than once, catches a target that is
            // dropped and then taken up again between ticks.
            for (int i = 0; i < 40; i++) {
                s.run("tick 1");
                assertNotEquals(carol, man.m_5448_(), "tick " + i);
            }
            // Nor does her blow land on him now.
            float health = man.m_21223_();
            // Health is read just before carol's second blow, so equality afterwards shows that
            // this blow did nothing.
            s.run("carol hit " + man.m_19879_() + " 1");
            assertEquals(health, man.m_21223_());
        }
    }

    @Test
    void aBowmansArrowSparesHisLordInItsWayAndStrikesTheStrangerHeTurnedOn() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 -12000");
            AbstractRecruitEntity bowman = s.hire("alice", "bowman", 0, -12000);
            // Carol stands ten blocks east and strikes first. Alice then steps to x 4, between the
            // bowman and carol, so his first shots meet her.
            s.run("carol at 10 64 -12000", "carol hit " + bowman.m_19879_() + " 1", "alice at 4 64 -12000", "tick 45");
            ServerPlayer alice = s.host().player("alice"), carol = s.host().player("carol");
            // His arrow stopped at her, harmless.
            assertEquals(20.0F, alice.m_21223_());
            assertEquals(20.0F, carol.m_21223_());
            // Moving alice to z -11990 takes her off the line between them. After 40 more ticks,
            // carol's health must be below 20.
            s.run("alice at 4 64 -11990", "tick 40");
            assertTrue(carol.m_21223_() < 20.0F);
        }
    }
}
