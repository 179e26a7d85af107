/*
 * Follows a guard post as it loses its men and as a war between realms turns it on an enemy's man.
 * Between steps the test reads the post's members and marks from CommandState. The first test
 * hires two men through the hire screen and posts them, then strikes, kills and calls away the men
 * in turn. The second sets two static DrarozaConfig timings to zero so that a war can be declared
 * and fought at once, and restores them in finally.
 */
package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;

/** A guard post losing its men: one struck (his attacker marked), one killed, the last walking away after his lord. */
class PostLossTest {

    @Test
    void aPostMarksWhoeverStrikesItsMenDropsTheDeadAndIsStruckWhenTheLastLeaves() {
        try (Started s = Started.client("erin")) {
            s.run("erin at 2000 64 -12000", "erin give minecraft:emerald 8",
                    "spawn recruits:recruit 2001 64 -12000", "spawn recruits:recruit 2002 64 -12000");
            ServerPlayer erin = s.host().player("erin");
            // a and b are just the first and second recruits in the order the search returns them.
            List<AbstractRecruitEntity> men = erin.m_284548_().m_6443_(AbstractRecruitEntity.class, erin.m_20191_().m_82400_(8), r -> true);
            AbstractRecruitEntity a = men.get(0), b = men.get(1);
            // Hired through the hire screen, then posted from the command book's Guard.
            s.run("erin interact " + a.m_19879_(), "erin click 185 127", "tick 1",
                    "erin interact " + b.m_19879_(), "erin click 185 127", "tick 1", "erin key R", "erin click 390 71");
            assertTrue(s.told("erin").contains("Infantry (2 men) now keep watch at 2000, 64, -12000"));
            Post post = CommandState.get(s.host().server()).posts.values().iterator().next();

            // A 1-damage hit only wounds a, but it is enough to mark bob on the post.
            s.run("bob at 2005 64 -12000", "bob hit " + a.m_19879_() + " 1", "tick 20");
            ServerPlayer bob = s.host().player("bob");
            assertTrue(post.marks.containsKey(bob.m_20148_()), "the striker is marked");
            // b, who was not struck, turns on bob, since the post answers for any of its men.
            assertEquals(bob, b.m_5448_(), "and the post turns on him");

            // A 100-damage hit kills a; the roll drops him and keeps b alone.
            s.run("bob hit " + a.m_19879_() + " 100", "tick 20");
            assertFalse(post.members.containsKey(a.m_20148_()), "the dead leave the roll");
            assertEquals(1, post.members.size());

            // erin calls the last man to follow her from his soldier screen: he leaves the post.
            s.run("erin interact " + b.m_19879_(), "erin click 355 88", "tick 20");
            // An empty tag shows b holds no post order any more.
            assertEquals("", Orders.tagOf(b));
            assertTrue(s.told("erin").contains("Nobody is left of the watch at 2000, -12000. The post is struck."));
            assertTrue(CommandState.get(s.host().server()).posts.isEmpty());
        }
    }

    @Test
    void aPostAtWarStrikesAnEnemysManMarksHimWhenHeStrikesBackAndLandsNoBlowOnceHisLadyJoinsTheRealm() {
        // The fields are static and shared by every test, so their old values are kept here and
        // put back in finally.
        long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS, muster = DrarozaConfig.WAR_MUSTER_MS;
        try (Started s = Started.client("alice")) {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            s.run("carol at 3000 64 -12000", "bob /realm invite carol", "carol /realm join Britannia",
                    "alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100");
            AbstractRecruitEntity man = s.hire("alice", 1, -11999);
            // The post is made before carol's man is spawned beside it at 1, -12000, so he walks
            // into the post's watch.
            s.run("alice key R", "alice click 390 71", "spawn recruits:recruit 1 64 -12000 carol");
            AbstractRecruitEntity hers = (AbstractRecruitEntity) s.host().player("alice").m_284548_()
                    .m_6815_(Integer.parseInt(s.told("spawn").split(" ")[0]));
            // The post's man takes her man for a foe of the war; each blow lands, and his answer marks him.
            for (int i = 0; i < 40 && hers.m_21223_() == 20.0F; i++) s.run("tick 1");
            s.run("tick 1");
            // Both men are hurt, and carol's man is marked for answering the blow.
            assertTrue(hers.m_21223_() < 20.0F && man.m_21223_() < 20.0F);
            assertTrue(CommandState.get(s.host().server()).posts.values().iterator().next().marks.containsKey(hers.m_20148_()));
            // She joins Avalon just before his next blow falls: it lands on no realm-mate's man.
            float health = hers.m_21223_();
            s.run("tick 18", "carol /realm leave", "alice /realm invite carol", "carol /realm join Avalon", "tick 1");
            assertEquals(health, hers.m_21223_());
        } finally {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
            DrarozaConfig.WAR_MUSTER_MS = muster;
        }
    }
}
