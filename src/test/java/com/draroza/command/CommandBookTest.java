/*
 * Runs the command book end to end on a started client and checks what the server made of each
 * action. Each test places a lord, gives him companies with company() or by hiring, then acts,
 * either by clicking the book's buttons or by sending the packet directly with act(). It then
 * reads what the lord was told and the posts, sieges or works held in CommandState for the host's
 * server. men() finds a company's live recruits again so their order tags can be checked,
 * including after a restart.
 */
package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.client.HireScreen;
import com.draroza.client.SoldierScreen;
import com.draroza.network.CommandPacket;
import com.draroza.network.DrarozaNet;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import ru.magistu.siegemachines.entity.machine.Machine;

/**
 * The command book: actions the client's screen sends (guard posts, recall, garrisons, sieges, field works, rams),
 * and their limits. Each test has its own lord, as the order limits are kept per player for the life of the program.
 */
class CommandBookTest {

    /** A company of {@code n} of the lord's men, standing by him. */
    private static RecruitsGroup company(ServerPlayer lord, String name, int n) {
        // The group is registered with the group manager before any man exists, so the addMember
        // calls below have a group to file him under.
        RecruitsGroup g = new RecruitsGroup(name, lord, 0);
        RecruitEvents.recruitsGroupsManager.addOrUpdateGroup(lord.m_284548_(), lord, g);
        for (int i = 0; i < n; i++) {
            // Each man gets both halves of membership: assignToPlayer ties the entity to the lord
            // and the group, and addMember puts his UUID on the manager's roll for the group.
            AbstractRecruitEntity r = ModEntityTypes.RECRUIT.get().m_262496_(lord.m_284548_(), lord.m_20183_(), MobSpawnType.NATURAL);
            r.assignToPlayer(lord.m_20148_(), g);
            RecruitEvents.recruitsGroupsManager.addMember(g.getUUID(), r.m_20148_(), lord.m_284548_());
        }
        return g;
    }

    /**
     * The filter keeps only recruits whose getGroup() equals this company's UUID, so men of the
     * lord's other companies nearby are left out; the result is copied into a new ArrayList.
     */
    private static List<AbstractRecruitEntity> men(ServerPlayer lord, RecruitsGroup g) {
        return new ArrayList<>(lord.m_284548_().m_6443_(AbstractRecruitEntity.class, lord.m_20191_().m_82400_(16),
                r -> g.getUUID().equals(r.getGroup())));
    }

    /** The client's command screen sends one action for these companies. */
    private static void act(String action, RecruitsGroup... groups) {
        // Each company becomes one compound holding its UUID under "g", and all of them go into
        // one list under "groups"; with no companies the list is simply empty.
        CompoundTag args = new CompoundTag();
        ListTag list = new ListTag();
        for (RecruitsGroup g : groups) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("g", g.getUUID());
            list.add(e);
        }
        args.m_128365_("groups", list);
        // Nothing comes back from the send: the server's answer is read afterwards from what the
        // lord was told and from CommandState.
        DrarozaNet.COMMAND.sendToServer(new CommandPacket.Act(action, args));
    }

    @Test
    void theCommandKeyOpensTheBookOnTheHiredMenAndAGuardOrderPostsThem() {
        try (Started s = Started.client("jo")) {
            s.run("jo at 2000 64 -12000");
            RecruitsGroup g = company(s.host().player("jo"), "Spears", 2);
            // 52, 45 is the Orders tab (the same click the other tests make before Guard, Besiege
            // or Go there), and "jo screen" prints the open screen for the next read.
            s.run("jo key R", "jo click 52 45", "jo screen");
            String book = s.told("jo screen");
            // "1 company, 2 men" follows from the single company() call above with n = 2.
            assertTrue(book.contains("[CommandBookScreen") && book.contains("Spears") && book.contains("1 company, 2 men"), book);
            // 390, 71 is the Guard button, clicked here by its coordinates where later tests look
            // it up by label with s.at.
            s.run("jo click 390 71");
            assertTrue(s.told("jo").contains("Spears (2 men) now keep watch at 2000, 64, -12000"));
            // A lord in a fresh test has just this one post, so the first value is it; each man of
            // the company must carry "post:" followed by that post's id.
            Post post = CommandState.get(s.host().server()).posts.values().iterator().next();
            for (AbstractRecruitEntity r : men(s.host().player("jo"), g)) assertEquals("post:" + post.id, Orders.tagOf(r));
        }
    }

    @Test
    void theCompaniesPickedInTheBookStayPickedAcrossItsRefreshes() {
        try (Started s = Started.client("lou")) {
            s.run("lou at 2000 64 -12000");
            s.hire("lou", 2001, -12000);
            s.hire("lou", "bowman", 2002, -12000);
            // All off, then the first (Infantry) on; the book refreshes the companies every 5 ticks meanwhile.
            s.run("lou key R", "tick 2", "lou click 52 45", "lou key A", "lou key 1", "tick 10");
            // Two companies were hired (the plain hire lands in Infantry, the bowman in another),
            // and only Infantry is picked after the refreshes, so the watch has 1 man.
            s.run("lou click " + s.at("lou", "Guard"), "tick 1");
            String told = s.told("lou");
            assertTrue(told.contains("Infantry (1 men) now keep watch"), told);
            // A single post shows the second company did not come back on during the 10 ticks of
            // refreshes.
            assertEquals(1, CommandState.get(s.host().server()).posts.size());
        }
    }

    @Test
    void aFreeManOffersTheHireScreenAndOnceHiredHisOwnerGetsTheSoldierScreen() {
        try (Started s = Started.client("kit")) {
            s.run("kit at 2000 64 -12000", "kit give minecraft:emerald 8");
            ServerPlayer kit = s.host().player("kit");
            AbstractRecruitEntity man = ModEntityTypes.RECRUIT.get().m_262496_(kit.m_284548_(), kit.m_20183_(), MobSpawnType.NATURAL);
            // As the interact line does: the entity's own interaction.
            man.m_6071_(kit, InteractionHand.MAIN_HAND);
            // Interacting with an unowned man must open the hire screen on the client.
            assertInstanceOf(HireScreen.class, Minecraft.m_91087_().f_91080_);
            // Hire, into the company of his kind; the company sort files him at the end of the tick.
            s.run("kit click 185 127", "tick 1");
            // After the hire click and one tick, the man's owner UUID is the lord's own.
            assertEquals(kit.m_20148_(), man.getOwnerUUID());
            assertEquals("Infantry", RecruitEvents.recruitsGroupsManager.getGroup(man.getGroup()).getName());
            man.m_6071_(kit, InteractionHand.MAIN_HAND);
            assertInstanceOf(SoldierScreen.class, Minecraft.m_91087_().f_91080_);
        }
    }

    @Test
    void aCompanyWithNobodyInReachCannotBePosted() {
        try (Started s = Started.client("bob")) {
            s.run("bob at 2000 64 -12000");
            RecruitsGroup g = company(s.host().player("bob"), "Spears", 2);
            // Moving the lord from x 2000 to x 2400 leaves both men 400 blocks behind, so the
            // guard order finds nobody within reach and no post is made.
            s.run("bob at 2400 64 -12000");
            act("guard", g);
            assertTrue(s.told("bob").contains("None of those companies has men within reach."));
            assertTrue(CommandState.get(s.host().server()).posts.isEmpty());
        }
    }

    @Test
    void aSecondHeavyOrderWithinASecondIsDropped() {
        try (Started s = Started.client("carol")) {
            s.run("carol at 2000 64 -12000");
            ServerPlayer carol = s.host().player("carol");
            RecruitsGroup a = company(carol, "Spears", 1), b = company(carol, "Bows", 1);
            // The two guard actions go out back to back with no tick between, well inside a
            // second, so only the first makes a post.
            act("guard", a);
            act("guard", b);
            assertEquals(1, CommandState.get(s.host().server()).posts.size());
        }
    }

    @Test
    void onlyARealmsManMayGarrisonAFief() {
        try (Started s = Started.client("dave")) {
            s.run("dave at 2000 64 -12000");
            // A lord who never founded or joined a realm is refused before any garrison is made.
            act("garrison", company(s.host().player("dave"), "Spears", 1));
            assertTrue(s.told("dave").contains("You serve no realm, so you hold no fief."));
        }
    }

    @Test
    void aRealmAtPeaceHasNoTownToBesiege() {
        try (Started s = Started.client("fay")) {
            // found() makes the lord the founder of a realm with a named town, which the siege
            // check then needs.
            s.run("fay at 2000 64 -12000").found("fay", "North", "Kingsford");
            assertTrue(s.told("fay").contains("You found North"));
            s.hire("fay", 2001, -12000);
            // Besiege is shut on the Orders page; pointed at, it says why.
            s.run("fay key R", "tick 2", "fay click 52 45");
            s.run("fay click " + s.at("fay", "Besiege"), "tick 1", "fay screen");
            // Each line of the screen dump ends with " @x,y"; stripping those leaves the label
            // text to search.
            String book = s.told("fay screen").replaceAll(" @\\d+,\\d+\n", " ");
            assertTrue(book.contains("North is at war with nobody whose towns can be besieged."), book);
            // Pointing at the shut Besiege button explains why and starts no siege.
            assertTrue(CommandState.get(s.host().server()).sieges.isEmpty());
        }
    }

    @Test
    void scoutsSurveyTheWorksOfTheFiefTheLordStandsIn() {
        try (Started s = Started.client("gil", "siegemachines")) {
            // The book's Defences page.
            s.run("gil at 2000 64 -12000", "gil key R", "tick 2", "gil click 52 165", "tick 2", "gil screen");
            String book = s.told("gil screen").replaceAll(" @\\d+,\\d+\n", " ");
            assertTrue(book.contains("You serve no realm, so you hold no fief."), book);
            // Escape closes the book; only then is the realm founded, and the book is opened again
            // so the Scout button reads the new fief.
            s.run("gil key escape").found("gil", "North", "Kingsford");
            s.run("gil key R", "tick 2");
            s.told("gil");
            s.run("gil click " + s.at("gil", "Scout"), "tick 1");
            String told = s.told("gil");
            assertTrue(told.contains("The scouts have looked over Kingsford"), told);
            // One survey of Kingsford leaves exactly one entry in works.
            assertEquals(1, CommandState.get(s.host().server()).works.size());
        }
    }

    @Test
    void aRamIsDrivenByTheLordsManToTheGroundHeLooksAtAndSwungFromBesideItThere() {
        try (Started s = Started.client("hal")) {
            s.run("hal at 2000 64 -12000");
            // s.hire returns the hired man, kept to compare his position with the ram's once it
            // has moved.
            AbstractRecruitEntity man = s.hire("hal", 2001, -12000);
            s.run("spawn siegemachines:battering_ram 2003 64 -12000");
            ServerPlayer hal = s.host().player("hal");
            // The ram was spawned three blocks east of the lord, so the first Machine found close
            // by is that ram.
            Machine ram = hal.m_284548_().m_6443_(Machine.class, hal.m_20191_().m_82400_(8), null).get(0);
            // Looking south and a little down, at the ground some 45 blocks off: the Engines page, Drive at.
            s.run("hal look 0 2", "tick 1", "hal key R", "tick 2", "hal click 52 135", "tick 1");
            s.run("hal click " + s.at("hal", "Drive at"), "tick 1");
            String told = s.told("hal");
            assertTrue(told.contains("drives the ram there."), told);
            // While the ram is being driven, FieldWorks reports its UUID as busy.
            assertTrue(FieldWorks.busy(ram.m_20148_()));
            // After 400 ticks the ram's z must pass -12000 + 35 = -11965, and the man's z must be
            // within 0.2 of the ram's, since he rides it.
            s.run("tick 400");
            assertTrue(ram.m_20189_() > -12000 + 35, "the ram has moved to the spot: " + ram.m_20189_());
            assertEquals(ram.m_20189_(), man.m_20189_(), 0.2, "his man rides it there");
            // Just past the ram, over 40 blocks from where his man got on: Swing.
            s.run("hal at 2005 64 " + (ram.m_20189_() + 3), "tick 1", "hal click " + s.at("hal", "Swing"), "tick 1");
            // A use-tick count above zero shows the swing began.
            assertTrue(ram.getUseTicks() > 0, "the ram swings: " + s.told("hal"));
        }
    }

    @Test
    void withNoFreeRamNearThereIsNothingToDrive() {
        try (Started s = Started.client("ivy")) {
            // A ram in the book's sight, but beyond the 40 blocks a lord's men fetch one from.
            s.run("ivy at 2000 64 -12000", "spawn siegemachines:battering_ram 2050 64 -12000", "ivy look 0 10", "tick 1",
                    "ivy key R", "tick 2", "ivy click 52 135", "tick 1");
            s.run("ivy click " + s.at("ivy", "Drive at"), "tick 1");
            assertTrue(s.told("ivy").contains("No free ram of yours within 40 blocks."));
        }
    }

    @Test
    void postsOutliveARestartAndTheirMenKeepTheirOrders() {
        try (Started s = Started.client("erin")) {
            s.run("erin at 2000 64 -12000");
            ServerPlayer erin = s.host().player("erin");
            RecruitsGroup g = company(erin, "Spears", 2);
            act("guard", g);
            // The post id is kept as a string so the same post can be looked up in the
            // CommandState rebuilt after the restart.
            String id = CommandState.get(s.host().server()).posts.keySet().iterator().next();
            UUID man = men(erin, g).get(0).m_20148_();
            // The restart replaces the server, so everything checked below is read afresh: the
            // post's two members, its x of 2000, and the man found again by UUID with his "post:"
            // tag.
            s.restart();
            Post post = CommandState.get(s.host().server()).posts.get(id);
            assertEquals(2, post.members.size());
            assertTrue(post.members.containsKey(man));
            assertEquals(2000, post.x);
            var back = (AbstractRecruitEntity) s.host().server().m_129783_().m_8791_(man);
            assertEquals("post:" + id, Orders.tagOf(back));
        }
    }
}
