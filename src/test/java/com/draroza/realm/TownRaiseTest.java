/*
 * Tests how a realm's seats grow, with the colony threshold lowered to three blocks before the
 * server starts. Blocks laid inside a town's bounds are counted: dirt adds nothing and a broken
 * block is taken back off. A colony becomes a hamlet once it reaches the threshold. Raising a tier
 * needs both the block count and a material cost, and only the monarch may raise the capital or
 * move the crown. A later test founds a second hamlet on claimed land and checks the distance rule
 * and how claims count against the limit.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;

/** Seats built up block by block, raised a tier, and the crown moved between them. */
class TownRaiseTest {

    /** Alice's Avalon at 0 -12000 with carol as a member, and the colony Dun planted at 400 -12000. */
    private static Started avalonWithDun() {
        // Lowered to 3 so three laid blocks are enough for Dun to take root, as the 0/3 in the
        // first raise reply shows.
        DrarozaConfig.COLONY_ESTABLISH_BLOCKS = 3;
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").run(
                "carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Avalon",
                "alice at 400 64 -12000", "alice give tfc:wood/lumber/oak 32", "alice give minecraft:cobblestone 32",
                "alice /realm town found Dun");
        s.told("alice");
        return s;
    }

    /** {@code player} lays {@code n} blocks of {@code block} in a row eastward from x, on the ground at z. */
    private static void lay(Started s, String player, String block, int n, int x, int z) {
        // Each block goes one step further east at height 65; for example, n=3 from x 395 places
        // at 395, 396 and 397.
        for (int i = 0; i < n; i++) s.run(player + " place " + block + " " + (x + i) + " 65 " + z);
    }

    private static Settlement dun(Started s) {
        // A linear scan by exact name, returning null if Dun is absent or renamed.
        for (Settlement t : RealmState.get(s.host().server()).realm("avalon").settlements) if (t.name.equals("Dun")) return t;
        return null;
    }

    @Test
    void aColonyTakesRootOnItsBuildingBlocksAndRisesWhenBuiltUpAndPaid() {
        try (Started s = avalonWithDun()) {
            s.run("alice /realm town raise Dun");
            assertEquals("Dun is a colony still taking root — 0/3 blocks. It becomes a hamlet on its own once built up.",
                    s.told("alice"));

            // Ground and fixtures are no building; a block broken again is taken off the count.
            lay(s, "alice", "minecraft:dirt", 3, 395, -12000);
            lay(s, "alice", "minecraft:cobblestone", 2, 395, -12001);
            s.run("alice break 395 65 -12001");
            assertEquals(1, dun(s).blocksPlaced);
            // Two stone bricks bring the count from 1 to 3, the threshold, so Dun becomes a hamlet
            // and members such as carol are told.
            lay(s, "alice", "minecraft:stone_bricks", 2, 395, -12002);
            assertTrue(s.told("carol").contains("⛵ The colony of Dun has taken root — it holds its own fief now."));
            assertEquals("hamlet", dun(s).tier);

            // A manor needs 200 blocks, and only the three that made Dun a hamlet have been
            // counted so far.
            s.run("alice /realm town raise Dun");
            assertTrue(s.told("alice").endsWith("Dun cannot rise to a manor yet. It is not built up enough — "
                    + "3/200 blocks laid within its bounds."));
            // Five rows of 40 cobblestone (x 380 to 419, z -11990 to -11986) add 200 blocks inside
            // Dun's bounds.
            for (int row = 0; row < 5; row++) lay(s, "alice", "minecraft:cobblestone", 40, 380, -11990 + row);
            // carol is a plain member without the towns power.
            s.run("carol /realm town raise Dun");
            assertEquals("You lack the towns power.", s.told("carol"));
            // The reply states the full cost, then what is still missing, which here is the whole
            // cost.
            s.run("alice /realm town raise Dun");
            assertEquals("Raising Dun to manor costs 24x Lumber, 32x Cobblestone, 6x Copper Ingot. "
                    + "You still need 24x Lumber, 32x Cobblestone, 6x Copper Ingot.", s.told("alice"));
            // Ash lumber and granite cobble satisfy the Lumber and Cobblestone lines, so other
            // wood and rock variants count.
            s.run("alice give tfc:wood/lumber/ash 24", "alice give tfc:rock/cobble/granite 32",
                    "alice give tfc:metal/ingot/copper 6", "alice /realm town raise Dun");
            assertTrue(s.told("alice").endsWith("⌂ Dun has risen to a manor. (claim limit now 0/24)"));
            assertEquals("manor", dun(s).tier);
        }
    }

    @Test
    void onlyTheCrownRaisesTheCapitalAndMovesItToAnEstablishedTown() {
        try (Started s = avalonWithDun()) {
            s.run("carol /realm capital raise");
            assertEquals("Only the monarch may raise the capital.", s.told("carol"));
            // The capital has no blocks counted yet, and Dun is still a colony at 0/3, so both
            // commands are refused.
            s.run("alice /realm capital raise", "alice /realm relocate Dun");
            assertEquals("Your capital cannot rise to a manor yet. It is not built up enough — 0/200 blocks laid "
                    + "within its bounds.\nDun is not established yet.", s.told("alice"));

            // 200 stone bricks laid within the capital's bounds, 40 per row from x -20.
            for (int row = 0; row < 5; row++) lay(s, "alice", "minecraft:stone_bricks", 40, -20, -12020 + row);
            // Three blocks at Dun establish it, which relocation needs.
            lay(s, "alice", "minecraft:cobblestone", 3, 395, -12000);
            s.run("alice give tfc:wood/lumber/oak 24", "alice give minecraft:cobblestone 32",
                    "alice give tfc:metal/ingot/copper 6", "alice /realm capital raise");
            String told = s.told("alice");
            assertTrue(told.endsWith("♚ Camelot has risen to a manor — the realm's seat grows mighty."), told);

            s.run("carol /realm relocate Dun");
            assertEquals("Only the monarch may move the crown.", s.told("carol"));
            // The crown moves to Dun, then is at once refused a move back, because the pause has
            // barely begun.
            s.run("alice /realm relocate Dun", "alice /realm relocate Camelot");
            told = s.told("alice");
            // 47 whole hours are left, or 48 when both commands ran in the same millisecond.
            assertTrue(told.matches("(?s)♚ The crown moves to Dun\\. Camelot stands on as a town\\.\n"
                    + "The crown moved recently\\. It may move again in 4[78] hour\\(s\\)\\..*"), told);
            // After the move, Camelot is the first entry in the settlement list, keeping its manor
            // tier and its count of 200 blocks.
            Realm avalon = RealmState.get(s.host().server()).realm("avalon");
            assertEquals("Dun", avalon.capital.name);
            assertEquals("manor", avalon.settlements.get(0).tier);
            assertEquals(200, avalon.settlements.get(0).blocksPlaced);
        }
    }

    @Test
    void aHamletIsFoundedOnTheRealmsOwnLandFarEnoughFromTheCapital() {
        try (Started s = avalonWithDun()) {
            s.run("alice give tfc:wood/lumber/oak 16", "alice give minecraft:cobblestone 16", "alice give minecraft:oak_log 132");
            // Chunks 4..12 claimed in a line from the capital's fief; past chunk 10 is the frontier, at twice the cost.
            for (int cx = 4; cx <= 12; cx++) s.run("alice at " + (cx * 16 + 8) + " 64 -12000", "alice /realm claim");
            // x 120 lies in chunk 7, seven chunks from the capital's chunk 0, short of the 12
            // required.
            s.run("alice at 120 64 -12000", "alice /realm town found Tor");
            assertTrue(s.told("alice").endsWith("Too close to Avalon's seat of Camelot — 7 chunks away, and 12 are needed."));
            // x 200 lies in chunk 12, exactly the 12 required.
            s.run("alice at 200 64 -12000", "alice /realm town found Tor", "alice /realm town list");
            String told = s.told("alice");
            // The four claims inside Tor's new 7x7 fief no longer count against the limit.
            assertTrue(told.contains("⌂ Tor is founded as a hamlet, and you are its steward. (claim limit now 5/24)"), told);
            assertTrue(told.contains(" • Tor (hamlet) — steward alice — 0/200 blocks"), told);
        }
    }
}
