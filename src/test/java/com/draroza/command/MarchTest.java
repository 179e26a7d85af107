/*
 * Checks orders that set men walking, given from the book and from the soldier screen. Each test
 * gives the order, runs enough ticks for the men to get there, then measures them against the
 * target with flat(). It also checks what should happen on arrival: a change of owner, holding the
 * spot, or a watch stepping through its waypoints. flat() ignores height, so a man standing a
 * block higher or lower still counts as there.
 */
package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;

/** Orders that move men, as the book and the soldier screen give them: the men walk there, and what rests on their arrival happens. */
class MarchTest {

    /**
     * Ground distance in x and z only; a man at 2003, -11996 is hypot(3, 4) = 5 from 2000, -12000.
     */
    private static double flat(Entity e, double x, double z) {
        return Math.hypot(e.m_20185_() - x, e.m_20189_() - z);
    }

    @Test
    void aManGivenToAFellowOfTheRealmWalksToHimAndIsHisOnArrival() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 2030 64 -12000", "alice /realm invite bob", "bob /realm join Avalon", "spawn recruits:recruit 2001 64 -12000 alice");
            // The spawn reply begins with the entity id, taken as its first space-separated word.
            int id = Integer.parseInt(s.told("spawn").split(" ")[0]);
            s.run("alice interact " + id, "tick 5");
            s.run("alice click " + s.at("alice", "Give to"), "tick 1");
            s.run("alice click " + s.at("alice", "bob"), "alice key escape");
            assertTrue(s.told("alice").contains("1 man marches to bob."));
            // After 20 ticks the man must still be hers: the gift takes effect only on arrival,
            // checked after 60 more.
            s.run("tick 20");
            AbstractRecruitEntity man = (AbstractRecruitEntity) s.host().player("alice").m_284548_().m_6815_(id);
            assertEquals(s.host().player("alice").m_20148_(), man.getOwnerUUID(), "not his on the way");
            s.run("tick 60");
            assertTrue(s.told("alice").contains("entity.recruits.recruit has reached bob."));
            assertEquals(s.host().player("bob").m_20148_(), man.getOwnerUUID());
            // The man must end within 6 blocks of where bob stands, at 2030, -12000.
            assertTrue(flat(man, 2030, -12000) <= 6);
        }
    }

    @Test
    void goThereSendsTheCompanyWalkingToTheSpotLookedAtToHoldIt() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000");
            AbstractRecruitEntity a = s.hire("alice", 2001, -12000), b = s.hire("alice", 1999, -12001);
            // Looking north-ish and down a little: the ground some 18 blocks off.
            s.run("alice look 0 5", "tick 1", "alice key R", "alice click 52 45");
            s.run("alice click " + s.at("alice", "Go there"), "tick 60");
            for (AbstractRecruitEntity r : new AbstractRecruitEntity[] {a, b}) {
                // Each man must report follow state 3, stand within 0.01 of his own hold position,
                // and be within 2 of 2000, -11982, which is 18 blocks from where she stood at z
                // -12000.
                assertEquals(3, r.getFollowState());
                assertTrue(flat(r, r.getHoldPos().f_82479_, r.getHoldPos().f_82481_) < 0.01, "standing on the spot he holds");
                assertTrue(flat(r, 2000, -11982) <= 2, "at the spot: " + r.m_20182_());
            }
        }
    }

    @Test
    void aWatchWalksItsRoundsWaypointByWaypointAndComesBackToItsLordWhenRecalled() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000 64 -12000");
            AbstractRecruitEntity a = s.hire("alice", 2001, -12000), b = s.hire("alice", 1999, -12001);
            s.run("alice key R", "alice click 52 45");
            s.run("alice click " + s.at("alice", "Guard"), "alice key escape", "tick 40");
            assertTrue(s.told("alice").contains("now keep watch at 2000, 64, -12000"));
            // Of two men one walks the rounds; he goes on to the next waypoint once he is at one.
            Post post = CommandState.get(s.host().server()).posts.values().iterator().next();
            // The walker's waypoint index is read once so the progress after 100 ticks can be
            // measured from it.
            int leg = post.leg.values().iterator().next();
            s.run("tick 100");
            // The index wraps at 8, so floorMod counts waypoints passed across the wrap: going
            // from leg 6 to leg 1 gives floorMod(1 - 6, 8) = 3.
            assertTrue(Math.floorMod(post.leg.values().iterator().next() - leg, 8) >= 3, "waypoints passed: " + post.leg);
            // She moves to 2030, -11990 before the recall (52, 105 and then 239, 56), so the men
            // must come to where she now stands, within 3 blocks.
            s.run("alice at 2030 64 -11990", "tick 1", "alice key R", "alice click 52 105", "alice click 239 56", "tick 60");
            assertTrue(s.told("alice").contains("stand down from their post."));
            for (AbstractRecruitEntity r : new AbstractRecruitEntity[] {a, b}) assertTrue(flat(r, 2030, -11990) <= 3, "with her: " + r.m_20182_());
        }
    }

    @Test
    void followMeInAShapeBringsTheCompanyAlong() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000.5 64 -12000");
            AbstractRecruitEntity a = s.hire("alice", 2001, -12000), b = s.hire("alice", 1999, -12000);
            // The Formation row's second shape, Line; then Follow me, and she walks ten blocks off.
            s.run("alice key R", "alice click 52 45", "alice click 169 203");
            // She moves 10 blocks after giving the order, so the men must follow her, not hold
            // where she stood.
            s.run("alice click " + s.at("alice", "Follow me"), "tick 1", "alice key escape", "alice at 2000.5 64 -11990", "tick 80");
            for (AbstractRecruitEntity r : new AbstractRecruitEntity[] {a, b}) assertTrue(flat(r, 2000.5, -11990) <= 3, "with her: " + r.m_20182_());
        }
    }

    @Test
    void comeToMeFromTheSoldierScreenHoldsWhereTheLordStands() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 2000.5 64 -12000");
            AbstractRecruitEntity man = s.hire("alice", 2001, -12000);
            // The soldier screen is opened and she then moves 15 blocks before the click; the man
            // must end where she stood when she clicked, 2000.5, -11985.
            s.run("alice interact " + man.m_19879_(), "tick 5", "alice at 2000.5 64 -11985");
            s.run("alice click " + s.at("alice", "Come to me"), "tick 1", "alice key escape", "tick 80");
            assertTrue(flat(man, 2000.5, -11985) <= 1, "where she stood: " + man.m_20182_());
            // Eight blocks west, the same order must send him to her new spot, not back to the
            // first one.
            s.run("alice at 1992.5 64 -11985", "alice interact " + man.m_19879_(), "tick 5");
            s.run("alice click " + s.at("alice", "Come to me"), "tick 1", "alice key escape", "tick 80");
            assertTrue(flat(man, 1992.5, -11985) <= 1, "where she stands now: " + man.m_20182_());
        }
    }
}
