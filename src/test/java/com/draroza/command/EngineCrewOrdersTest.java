/*
 * Checks the engine orders of the command book with the siege-machine and compat mods loaded:
 * hauling and halting a gun, and carrying, climbing and leaving a ladder. Each test spawns an
 * engine, hires men through hired(), walks the book by fixed click coordinates and then runs
 * ticks. It then checks the messages, where the engine stands, and what each man is riding. wall()
 * builds the stone the ladder tests need, and the entities fetched before the ticks are the live
 * ones, so their later positions and vehicles can be read directly.
 */
package com.draroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.ShootingMachine;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/** The command book's engine orders the Siege Machine Compat carries out: hauling and halting a gun, a ladder carried, climbed and got off. */
class EngineCrewOrdersTest {

    /** LORD hires the men of KIND spawned at the given X Z spots: one company. */
    private static List<AbstractRecruitEntity> hired(Started s, String lord, String kind, int... xz) {
        // The emeralds come first, since each hire below is made through a click on a hire screen.
        s.run(lord + " give minecraft:emerald 40");
        // xz holds X, Z pairs; with an odd count the last X has no Z and xz[i + 1] throws.
        for (int i = 0; i < xz.length; i += 2) s.run("spawn recruits:" + kind + " " + xz[i] + " 64 " + xz[i + 1]);
        ServerPlayer p = s.host().player(lord);
        // The filter accepts every recruit the search returns, not only the ones just spawned, so
        // any other recruit near the lord is hired into the list too.
        List<AbstractRecruitEntity> men = new ArrayList<>(p.m_284548_().m_6443_(AbstractRecruitEntity.class, p.m_20191_().m_82400_(12), r -> true));
        // Men are hired one at a time: interact opens a man's hire screen, 185, 127 is its hire
        // button, and a tick lets the hire settle before the next.
        for (AbstractRecruitEntity r : men) s.run(lord + " interact " + r.m_19879_(), lord + " click 185 127", "tick 1");
        return men;
    }

    /** A wall of stone bricks five high over the ground at y 64, from X0 to X1 and Z0 to Z1. */
    private static void wall(Started s, String by, int x0, int x1, int z0, int z1) {
        // Every x, z in the inclusive ranges gets blocks at y 64 through 68, five layers, so the
        // wall's top surface is y 69.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = 64; y <= 68; y++) s.run(by + " place minecraft:stone_bricks " + x + " " + y + " " + z);
    }

    @Test
    void theMarkedGunIsHauledTowardTheSpotLookedAtAndHaltedThere() {
        try (Started s = Started.client("ned", "siegemachines", "siege_machine_compat")) {
            s.run("ned at 2000.5 64 -12000", "spawn siegemachines:ballista 2000 64 -11998");
            hired(s, "ned", "bowman", 2001, -12000);
            // His company mounts the ballista he looks at; then, beside it, he marks it on the Engines page.
            s.run("ned look 0 20", "tick 1", "ned key R", "ned click 52 50", "ned click 378 144", "tick 1", "ned key escape",
                    "ned at 2004.5 64 -11998", "ned look -90 20", "tick 1", "ned key R", "ned click 52 135", "tick 1",
                    "ned click 104 52", "tick 1", "ned click 374 183", "tick 30", "ned click 300 201", "tick 1");
            ServerPlayer ned = s.host().player("ned");
            // Only the one ballista was spawned, so the first shooting machine near the lord is
            // it.
            Entity gun = ned.m_284548_().m_6443_(ShootingMachine.class, ned.m_20191_().m_82400_(12), e -> true).get(0);
            String told = s.told("ned");
            // The haul target is the ground he looked at from 2004.5, not the gun's own spot.
            assertTrue(told.contains("hauls the engine to 2008, 63, -11998.") && told.contains("The engine stops."), told);
            double x = gun.m_20185_();
            // The gun started at x 2000; the halt click comes 30 ticks after the haul, so it must
            // sit between 2002.5 and 2005.
            assertTrue(x > 2002.5 && x < 2005, "hauled three blocks east: " + x);
            // Exact equality after 40 more ticks shows the gun has stopped, not merely slowed.
            s.run("tick 40");
            assertEquals(x, gun.m_20185_(), "and halted there");
        }
    }

    @Test
    void climbSendsThePickedCompanyUpTheNearestLadderOntoTheWallWhileAManHoldsItsFoot() {
        try (Started s = Started.client("ned", "siegemachines", "siege_machine_compat")) {
            s.run("ned at 2001.5 64 -12003", "spawn siegemachines:siege_ladder 2001 64 -12000");
            // A one-block-thick wall at z -11996 across x 1999 to 2003, four blocks north of the
            // ladder at z -12000.
            wall(s, "ned", 1999, 2003, -11996, -11996);
            // Three men are hired; of these, two climb and one holds the ladder's foot.
            List<AbstractRecruitEntity> men = hired(s, "ned", "recruit", 2000, -12001, 2001, -12002, 2002, -12001);
            s.run("ned key R", "ned click 52 50", "ned click 52 135", "tick 1", "ned click 377 116", "tick 80");
            assertTrue(s.told("ned").contains("2 men go up the ladder, once a man holds its foot."));
            // "up" counts men whose feet are at exactly 69.0, the top of the wall laid from 64 to
            // 68; "holding" counts men riding the SiegeLadder itself.
            long up = men.stream().filter(m -> m.m_20186_() == 69.0).count(), holding = men.stream().filter(m -> m.m_20202_() instanceof SiegeLadder).count();
            assertEquals(2, up, "two stand on the wall top");
            assertEquals(1, holding, "one holds the ladder");
        }
    }

    @Test
    void getOffBringsHisMenDownOffTheLadderSeats() {
        try (Started s = Started.client("ned", "siegemachines", "siege_machine_compat")) {
            s.run("ned at 2001.5 64 -12003", "spawn siegemachines:siege_ladder 2001 64 -12000");
            List<AbstractRecruitEntity> men = hired(s, "ned", "recruit", 2000, -12001, 2001, -12002, 2002, -12001);
            // No wall to step onto: the two who climb stay on its top seats, till the Engines page's Get off.
            s.run("ned key R", "ned click 52 50", "ned click 52 135", "tick 1", "ned click 377 116", "tick 80");
            // With no wall to step onto, the two climbers stay riding LadderSeat entities.
            assertEquals(2, men.stream().filter(m -> m.m_20202_() instanceof LadderSeat).count());
            // 291, 134 is the Engines page's Get off button.
            s.run("ned click 291 134", "tick 1");
            assertEquals(0, men.stream().filter(m -> m.m_20202_() instanceof LadderSeat).count(), s.told("ned"));
        }
    }

    /** Siege Machine Compat's ladder dismount key (X), with no screen open, does what the book's Get off does. */
    @Test
    void theLadderDismountKeyBringsHisMenDownWithoutTheBook() {
        try (Started s = Started.client("ned", "siegemachines", "siege_machine_compat")) {
            s.run("ned at 2001.5 64 -12003", "spawn siegemachines:siege_ladder 2001 64 -12000");
            List<AbstractRecruitEntity> men = hired(s, "ned", "recruit", 2000, -12001, 2001, -12002, 2002, -12001);
            // X is pressed while the book is still open, so the next check expects both men still
            // seated.
            s.run("ned key R", "ned click 52 50", "ned click 52 135", "tick 1", "ned click 377 116", "tick 80", "ned key X", "tick 1");
            assertEquals(2, men.stream().filter(m -> m.m_20202_() instanceof LadderSeat).count(), "not while the book is open");
            // With the book closed the same key brings them down.
            s.run("ned key escape", "ned key X", "tick 1");
            assertEquals(0, men.stream().filter(m -> m.m_20202_() instanceof LadderSeat).count());
        }
    }

    @Test
    void carryToTakesTheLadderToTheWallAndThePickedCompanyClimbsOverIt() {
        try (Started s = Started.client("ned", "siegemachines", "siege_machine_compat")) {
            s.run("ned at 1995.5 64 -12000", "spawn siegemachines:siege_ladder 1995 64 -11997");
            // A wall two blocks thick, z -11990 to -11989, from x 1995 to 2005; the ladder starts
            // at z -11997, seven blocks short of it.
            wall(s, "ned", 1995, 2005, -11990, -11989);
            hired(s, "ned", "recruit", 1994, -11995, 1995, -11995, 1996, -11995);
            s.run("ned look 0 0", "tick 40", "ned key R", "ned click 52 50", "ned click 52 135", "tick 1", "ned click 288 116",
                    "tick 100", "wait 3");
            String told = s.told("ned");
            // The reported spot 1995, -11990 is the wall's near face, and "5 high" matches the
            // five layers wall() lays.
            assertTrue(told.contains("carries the ladder to the wall at 1995, -11990 (5 high); 2 men will go up it."), told);
            assertTrue(told.contains("2 men are over the wall."), told);
        }
    }
}
