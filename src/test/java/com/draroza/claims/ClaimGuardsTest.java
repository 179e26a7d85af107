/*
 * Sets up Avalon with bob as a realmless stranger on it, then tries each guard from outside by
 * running player actions. It reads blocks, entities, health and messages to see what happened.
 * Gates, siege engines, cannonballs, blasts, ballista bolts, refused blocks and wartime repair are
 * tried on claimed ground, and some also in the wilderness. The last test lowers four static
 * DrarozaConfig timings and restores them in finally, since static fields outlive the test that
 * set them.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import ru.magistu.siegemachines.entity.machine.Machine;

/** What a foreigner may not do on claimed ground (work its gates, set or leave engines, shell or blast it), ghost blocks, and walls in war. */
class ClaimGuardsTest {

    /** Alice's Avalon seated at 0 -12000, bob a realmless stranger standing on it. */
    private static Started avalon() {
        // The returned Started is left open; each caller closes it in its own try.
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 5 64 -11995", "tick 10");
        // Drains alice's founding messages.
        s.told("alice");
        return s;
    }

    private static String block(Started s, int x, int y, int z) {
        return BuiltInRegistries.BLOCK.m_7981_(level(s).m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    private static ServerLevel level(Started s) {
        return s.host().server().m_129783_();
    }

    @Test
    void aForeignerMayNeitherWorkAGateNorSetAnEngineAndAStrayEngineIsPackedAway() {
        try (Started s = avalon()) {
            // Bob tries the gate first, then alice, whose realm it stands in.
            s.run("alice place portcullises:iron_portcullis 2 64 -11990", "bob use 2 64 -11990", "alice use 2 64 -11990");
            assertTrue(s.told("bob").contains("This gate is not yours to work."));
            assertFalse(s.told("alice").contains("not yours"));

            // Bob uses the ram on the block under his feet, inside Avalon.
            s.run("bob give siegemachines:battering_ram", "bob use 5 63 -11995");
            assertTrue(s.told("bob").contains("You cannot set a siege engine on Avalon's land in peacetime."));

            // A ram spawned with no one behind it is packed away: no Machine remains in the box
            // around the seat, and an ItemEntity lies there.
            s.run("spawn siegemachines:battering_ram 3 64 -11990", "tick 10");
            List<Entity> near = level(s).m_45933_(null, new AABB(-20, 50, -12020, 20, 80, -11970));
            assertTrue(near.stream().noneMatch(e -> e instanceof Machine) && near.stream().anyMatch(e -> e instanceof ItemEntity));
        }
    }

    @Test
    void anEngineSetByAMemberStandsUntilHeLeavesTheRealm() {
        try (Started s = avalon()) {
            // Carol joins Avalon before she sets the ram, so the placement is allowed.
            s.run("carol at 4 64 -11996", "alice /realm invite carol", "carol /realm join Avalon",
                    "carol give siegemachines:battering_ram", "carol use 5 63 -11995", "tick 20");
            List<Entity> near = level(s).m_45933_(null, new AABB(-20, 50, -12020, 20, 80, -11970));
            // The ram stands, and her main hand is empty because the ram item was spent.
            assertTrue(near.stream().anyMatch(e -> e instanceof Machine) && s.host().player("carol").m_21205_().m_41619_());
            s.told("carol");
            // Leaving the realm makes her engine a stranger's on Avalon's land, and it is packed
            // up.
            s.run("carol /realm leave", "tick 20");
            assertTrue(s.told("carol").contains("on Avalon's land has been packed up where it stood."));
        }
    }

    @Test
    void aStrangersShotOrBlastSparesClaimedGroundButTearsTheWilderness() {
        try (Started s = avalon()) {
            // The trailing name makes bob the cannonball's shooter.
            s.run("spawn siegemachines:cannonball 8 70 -11990 bob", "tick 40");
            assertTrue(s.told("bob").contains("Avalon is not at war with you — declare war before you lay siege."));
            assertEquals("minecraft:grass_block", block(s, 8, 63, -11990));

            // At x 200 the ground is wilderness, so the shot clears the grass block.
            s.run("spawn siegemachines:cannonball 200 70 -11990 bob", "tick 40");
            assertEquals("minecraft:air", block(s, 200, 63, -11990));

            // A blast no one is known to have set spares every claim.
            s.run("explode 8 63 -11990 2");
            assertEquals("minecraft:grass_block", block(s, 8, 63, -11990));
        }
    }

    /** SHOOTER gets on a ballista set at GX 64 GZ, faces YAW, gives it TURN ticks to turn there and looses; what he is told. */
    private static String bolt(Started s, String shooter, int gx, int gz, int yaw, int turn) {
        // The ballista gets twenty ticks to settle, then is found as the Machine within four
        // blocks of its spot.
        s.run("spawn siegemachines:ballista " + gx + " 64 " + gz, "tick 20");
        Entity gun = level(s).m_45933_(null, new AABB(gx - 4, 60, gz - 4, gx + 4, 70, gz + 4)).stream()
                .filter(e -> e instanceof Machine).findFirst().orElseThrow();
        s.run(shooter + " interact " + gun.m_19879_(), shooter + " look " + yaw + " 0", shooter + " give minecraft:arrow 16",
                "tick " + turn, shooter + " shoot", "tick 40");
        return s.told(shooter);
    }

    /** Shot west from the wilderness, a bolt meets the east face of Avalon's last column, x 63: judged by that block. */
    @Test
    void aStrangersBoltOnTheLastColumnOfAClaimIsStopped() {
        try (Started s = avalon()) {
            s.run("alice at 59 64 -11992");
            for (int y = 64; y <= 65; y++)
                for (int z = -11993; z <= -11991; z++) s.run("alice place minecraft:stone_bricks 63 " + y + " " + z);
            s.run("dan at 86 64 -11992");
            // Dan shoots from x 84 facing yaw 90, which in Minecraft is west, toward the brick
            // face at x 63; alice stands behind it at x 59 and must keep her full 20 health.
            assertTrue(bolt(s, "dan", 84, -11992, 90, 60).contains("Avalon is not at war with you — declare war before you lay siege."));
            assertEquals(20.0F, s.host().player("alice").m_21223_());
        }
    }

    /** Shot north from the wilderness, a bolt strikes carol on Avalon's last row, z -11937: judged where she stands. */
    @Test
    void aStrangersBoltStrikingAManOnTheLastRowOfAClaimIsStopped() {
        try (Started s = avalon()) {
            // Carol's z of -11936.5 floors to block -11937, the last of chunk -747 (z -11952 to
            // -11937), which is Avalon's last row; eve shoots north, yaw 180, from z -11915.
            s.run("carol at 10.5 64 -11936.5", "eve at 10.5 64 -11913");
            assertTrue(bolt(s, "eve", 10, -11915, 180, 150).contains("Avalon is not at war with you — declare war before you lay siege."));
            assertEquals(20.0F, s.host().player("carol").m_21223_());
        }
    }

    @Test
    void aRefusedBlockIsNoGroundToStandOn() {
        try (Started s = Started.server()) {
            // With the era started, bob's bloomery is refused; he is then lifted above that spot,
            // and two ticks later he must be down at y 64 rather than standing on it.
            s.run("alice op", "alice /era start", "bob at 100 64 -12000", "bob place tfc:bloomery 100 64 -11999",
                    "bob at 100 66.5 -11999", "tick 2", "alice /era off");
            assertTrue(s.told("bob").contains("There is nothing there to stand on — that block was never placed."));
            assertEquals(64.0, s.host().player("bob").m_20186_());
        }
    }

    @Test
    void aShelledWallIsMendedByItsRealmInWarOnceTheGunsAreSilent() {
        // Four static timings are saved here and put back in finally.
        long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS, muster = DrarozaConfig.WAR_MUSTER_MS;
        long hold = DrarozaConfig.BREACH_HOLD_MS, cooling = DrarozaConfig.REPAIR_COOLING_MS;
        try (Started s = avalon()) {
            // Zero protection and muster let the war turn active within the hundred ticks that
            // follow.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            // Four gold coins pay for the declaration; then a cannonball credited to alice lands
            // on a two-brick wall on Avalon's ground.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "alice place minecraft:stone_bricks 8 64 -11990", "alice place minecraft:stone_bricks 8 65 -11990",
                    "spawn siegemachines:cannonball 8 70 -11990 alice", "tick 40");
            String hit = block(s, 8, 65, -11990);
            // The shell leaves either cracked bricks or cobblestone; both are accepted.
            assertTrue(hit.equals("minecraft:cracked_stone_bricks") || hit.equals("minecraft:cobblestone"), hit);

            // While the breach hold and cooling still run, the repair is refused and the block is
            // unchanged.
            s.run("alice give minecraft:stone_bricks 4", "alice use 8 65 -11990");
            assertTrue(s.told("alice").contains("The breach is under fire."));
            assertEquals(hit, block(s, 8, 65, -11990));

            DrarozaConfig.BREACH_HOLD_MS = 0;
            DrarozaConfig.REPAIR_COOLING_MS = 0;
            // With both times at zero, carol, no member, is refused first; then alice's repair
            // restores the stone bricks.
            s.run("carol at 6 64 -11990", "carol give minecraft:stone_bricks 4", "carol use 8 65 -11990", "alice use 8 65 -11990");
            assertTrue(s.told("carol").contains("This is not your wall to mend."));
            assertEquals("minecraft:stone_bricks", block(s, 8, 65, -11990));

            // A foe's hand tools on her ground go at the siege rate.
            s.run("alice place minecraft:chest 9 64 -11992", "bob give minecraft:iron_axe", "bob at 6 64 -11990",
                    "bob break 9 64 -11992");
            assertTrue(s.told("bob").contains("Timber on enemy ground yields to siege engines, not to hand tools — this will take about 20s."));
        } finally {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
            DrarozaConfig.WAR_MUSTER_MS = muster;
            DrarozaConfig.BREACH_HOLD_MS = hold;
            DrarozaConfig.REPAIR_COOLING_MS = cooling;
        }
    }
}
