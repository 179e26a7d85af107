/*
 * Client runs open the command book with R, click its tabs and buttons by screen position or by
 * label, and then check the server's CommandState for posts, plans and works. company builds a
 * group of recruits straight through the recruits mod's manager rather than the harness's hire, so
 * one test can show the open book picking it up only at its next sync. The other tests place men
 * with hire and find buttons with at.
 */
package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;

/** The command book's other orders: manual, charge, plan and sync, transfer and its march, the works of a fief. */
class BookOrdersTest {

    /** A company of {@code n} of the lord's men, standing by him; the first man is returned. */
    private static AbstractRecruitEntity company(ServerPlayer lord, RecruitsGroup g, int n) {
        // The group is registered before any man is assigned to it or added as a member.
        RecruitEvents.recruitsGroupsManager.addOrUpdateGroup(lord.m_284548_(), lord, g);
        AbstractRecruitEntity first = null;
        for (int i = 0; i < n; i++) {
            // Each man spawns at the lord's own position.
            AbstractRecruitEntity r = ModEntityTypes.RECRUIT.get().m_262496_(lord.m_284548_(), lord.m_20183_(), MobSpawnType.NATURAL);
            r.assignToPlayer(lord.m_20148_(), g);
            RecruitEvents.recruitsGroupsManager.addMember(g.getUUID(), r.m_20148_(), lord.m_284548_());
            if (first == null) first = r;
        }
        return first;
    }

    @Test
    void manualHandsAPostedCompanyBackToTheLord() {
        try (Started s = Started.client("mia")) {
            s.run("mia at 2000 64 -12000");
            AbstractRecruitEntity man = s.hire("mia", 2001, -12000);
            s.hire("mia", 1999, -12001);
            // R opens the book and 52 45 is its Orders tab.
            s.run("mia key R", "tick 2", "mia click 52 45");
            s.run("mia click " + s.at("mia", "Guard"), "tick 2");
            // Both hired men form one company, so Guard makes a single post.
            assertEquals(1, CommandState.get(s.host().server()).posts.size());
            // Any order from the book to a company on a post first hands it back to manual command.
            s.run("mia click " + s.at("mia", "Follow me"), "tick 1");
            assertTrue(CommandState.get(s.host().server()).posts.isEmpty());
            // Handed back to manual command, the man carries no order tag.
            assertEquals("", Orders.tagOf(man));
        }
    }

    @Test
    void chargeSetsTheCompanyOnTheManTheLordLooksAt() {
        try (Started s = Started.client("ivo")) {
            s.run("ivo at 2000.5 64 -12000");
            AbstractRecruitEntity man = s.hire("ivo", 2001, -11999);
            // The spawn report starts with the new entity's id, which is used to find the stranger
            // in the lord's level.
            int id = Integer.parseInt(s.run("spawn recruits:recruit 2000 64 -11998").told("spawn").split(" ")[0]);
            AbstractRecruitEntity stranger = (AbstractRecruitEntity) s.host().player("ivo").m_284548_().m_6815_(id);
            // Yaw 0 faces south, where the stranger stands 2 blocks off, with ivo's man between
            // them.
            s.run("ivo look 0 10", "tick 1", "ivo key R", "tick 2", "ivo click 52 45");
            // 60 ticks give the man time to reach the stranger and strike.
            s.run("ivo click " + s.at("ivo", "Charge"), "tick 60");
            assertEquals(stranger, man.m_5448_());
            assertTrue(stranger.m_21223_() < 20.0F, "struck");
        }
    }

    @Test
    void theOpenBookAsksAgainAndShowsACompanyRaisedSinceItOpened() {
        try (Started s = Started.client("ola")) {
            s.run("ola at 2000 64 -12000", "ola key R", "tick 1", "ola click 52 45", "ola screen");
            // The book opens before the company exists.
            assertTrue(s.told("ola screen").contains("No company of"));
            ServerPlayer ola = s.host().player("ola");
            company(ola, new RecruitsGroup("Spears", ola, 0), 2);
            s.run("tick 1", "ola screen");
            // One tick is too soon; the book only asks again at its next sync.
            assertTrue(s.told("ola screen").contains("No company of"), "not until the next sync");
            s.run("tick 40", "ola screen");
            String book = s.told("ola screen");
            // company was called with 2 men, hence "1 company, 2 men".
            assertTrue(book.contains("Spears") && book.contains("1 company, 2 men"), book);
        }
    }

    @Test
    void theLordsPlanIsKeptOverARestart() {
        try (Started s = Started.client("ned")) {
            // The Garrison page's watch ring, stepped twice from 16 blocks; the book sends the plan as it closes.
            s.run("ned at 2000 64 -12000", "ned key R", "tick 2", "ned click 52 105", "tick 2");
            s.run("ned click " + s.at("ned", "16 blocks"));
            // Two steps take the ring from 16 to 24 to 32; escape closes the book, which sends the
            // plan.
            s.run("ned click " + s.at("ned", "24 blocks"), "ned key escape", "tick 1");
            s.restart();
            assertEquals(32, CommandState.get(s.host().server()).plan(s.host().player("ned").m_20148_()).ring);
        }
    }

    @Test
    void theWorksOfAFiefAreMarkedAcceptedRuledAndWalked() {
        try (Started s = Started.client("gil", "siegemachines")) {
            s.run("gil at 2000 64 -12000").found("gil", "North", "Kingsford");
            // The book's Defences page, looking south and a little down.
            s.run("gil look 0 10", "tick 1", "gil key R", "tick 2", "gil click 52 165", "tick 2");
            // Drains the founding messages so the marking reply is read alone.
            s.told("gil");
            s.run("gil click " + s.at("gil", "Mark here"), "tick 1");
            String told = s.told("gil");
            assertTrue(told.contains("The wounded will fall back to 2000, -1199"), told);
            s.run("gil click " + s.at("gil", "Accept"), "tick 1");
            assertTrue(s.told("gil").contains("The garrison of Kingsford now keeps these works."));
            Works w = CommandState.get(s.host().server()).works.values().iterator().next();
            assertTrue(w.active);
            int wounded = w.woundedAt;
            s.run("gil click " + s.at("gil", "below 1/3"), "tick 1");
            // Choosing "below 1/3" sets a new value for the works' wounded point.
            assertNotEquals(wounded, w.woundedAt);
            s.run("gil click " + s.at("gil", "Walk a wa"), "tick 1");
            assertTrue(s.told("gil").contains("Walk the wall top from end to end."));
            // Stops are taken at x 2000, 2004 and 2008, the three the walk reports.
            s.run("tick 10", "gil at 2004 64 -12000", "tick 10", "gil at 2008 64 -12000", "tick 10");
            s.run("gil click " + s.at("gil", "Stop ("), "tick 1");
            told = s.told("gil");
            assertTrue(told.contains("A new wall walk") && told.contains("(3 stops)."), told);
            assertEquals(1, w.walks.size());
        }
    }

}
