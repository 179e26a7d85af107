package com.draroza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.camps.Camp;
import com.draroza.camps.CampState;
import com.draroza.core.DrarozaConfig;
import com.draroza.trade.Coins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** The jobs that wait on what players and the world do: digging, building, blows, deaths and blasts. */
class HostJobsTest {

    /** Alice's Avalon seated at 0 -12000, bob standing in the wilderness at 3000 -12000. */
    private static Started avalon() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 3000 64 -12000");
        s.told("alice");
        return s;
    }

    private static boolean air(Started s, int x, int y, int z) {
        return s.host().server().m_129783_().m_8055_(new BlockPos(x, y, z)).m_60795_();
    }

    @Test
    void aForeignerMayNeitherDigNorBuildOnClaimedGroundButMayInTheWilderness() {
        try (Started s = avalon()) {
            s.run("bob at 5 64 -11995", "tick 10", "bob break 5 63 -11995", "bob place minecraft:stone 5 64 -11994");
            assertTrue(s.told("bob").contains("Foreign soil — you may look, but not build or dig here."));
            assertTrue(!air(s, 5, 63, -11995) && air(s, 5, 64, -11994));

            s.run("bob at 3000 64 -12000", "tick 10", "bob break 3000 63 -12000", "bob place minecraft:stone 3000 64 -11999");
            assertTrue(s.told("bob").contains("You are on free ground again — build away."));
            assertTrue(air(s, 3000, 63, -12000) && !air(s, 3000, 64, -11999));
        }
    }

    @Test
    void aKillInWarScoresForTheKillersRealmAndPaysTheBountyOnTheDead() {
        long protection = DrarozaConfig.NEW_REALM_PROTECTION_MS, muster = DrarozaConfig.WAR_MUSTER_MS;
        try (Started s = avalon()) {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            s.found("bob", "Britannia", "Londinium");
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "carol give lithiccoins:coin/bust/gold 1", "carol /realm bounty declare bob 1 gold",
                    "bob at 5 64 -11995", "alice hit bob 15", "alice hit bob 15", "alice /realm war status");
            String told = s.told("alice");
            assertTrue(told.contains("alice has claimed the 1 gold on bob.") && told.contains("score +60 for you"), told);
            assertEquals(Coins.valueOf(1, "gold"), Coins.purse(s.host().player("alice")));
            assertEquals(20.0F, s.host().player("bob").m_21223_());
        } finally {
            DrarozaConfig.NEW_REALM_PROTECTION_MS = protection;
            DrarozaConfig.WAR_MUSTER_MS = muster;
        }
    }

    @Test
    void aCampIsWipedWhenItsLastManFallsToABlowOrToTheWipeCommand() {
        try (Started s = Started.server()) {
            s.run("alice op", "alice at 2000 70 -12000", "alice /wsdebug camp spawn");
            Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
            s.run("tick 200", "alice at " + c.x + " " + c.y + " " + c.z);
            assertTrue(c.ghosts.size() > 0);
            for (UUID g : new ArrayList<>(c.ghosts)) {
                Entity man = s.host().server().m_129783_().m_8791_(g);
                while (man.m_6084_()) s.run("alice hit " + man.m_19879_() + " 1000");   // a brigand yields first
            }
            s.run("alice /wsdebug camp info " + c.id);
            String told = s.told("alice");
            assertTrue(told.contains("men 0 · wipes 1"), told);

            s.run("alice at " + (c.x + 300) + " " + c.y + " " + c.z, "alice /wsdebug camp pop " + c.id, "tick 200");
            assertTrue(c.ghosts.size() > 0);
            s.run("alice /wsdebug camp wipe " + c.id,
                    "alice /wsdebug camp info " + c.id);
            assertTrue(s.told("alice").contains("men 0 · wipes 2"));
        }
    }

    @Test
    void aStallOpensOnAPlacedChestAndSellsToAStrangerForCoin() {
        try (Started s = avalon()) {
            s.run("alice give lithiccoins:coin/bust/silver 0", "alice place minecraft:chest 0 65 -11998",
                    "alice give minecraft:bread 5", "alice /shop create Avalon Bakery", "alice /shop offer 1 silver",
                    "bob at 0 64 -12000", "bob give lithiccoins:coin/bust/gold 1", "bob /shop buy 1");
            assertTrue(s.told("bob").contains("Bought 1x bread for 1 silver."));
        }
    }

    @Test
    void aBlastSparesClaimedGroundButForItsOwnRealmAndTearsTheWilderness() {
        try (Started s = avalon()) {
            s.run("explode 8 63 -11990 2 bob");
            assertTrue(!air(s, 8, 63, -11990) && !air(s, 8, 62, -11990));
            s.run("explode 8 63 -11990 2 alice", "explode 200 63 -11990 2 bob");
            assertTrue(air(s, 8, 63, -11990) && air(s, 200, 63, -11990));
        }
    }
}
