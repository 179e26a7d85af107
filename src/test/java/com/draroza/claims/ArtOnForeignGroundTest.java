/*
 * Drives a client through the painting and flag mods' own screens and then reads the entity or
 * block entity on the server to see whether the design landed. The client opens the screen, types
 * a design and presses enter. Each test makes the same edit twice: on Avalon's claimed ground,
 * where it is refused and nothing changes, and in the wilderness at x 3000, where it sticks.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import immersive_paintings.entity.ImmersivePaintingEntity;
import rbasamoyai.betsyross.flags.FlagBlockEntity;

/** Art on claimed ground, edited from the start as a player does it: the mods' own screens, through the guards' mixins. */
class ArtOnForeignGroundTest {

    /**
     * Casts the block entity at that spot to a flag block entity and returns its flag, which is
     * null while none is set.
     */
    private static ResourceLocation flagAt(Started s, int x, int y, int z) {
        return ((FlagBlockEntity) s.host().server().m_129783_().m_7702_(new BlockPos(x, y, z))).getFlag();
    }

    /** Hangs a painting there, as the start spawns it: its entity id. */
    private static String paintingAt(Started s, int x, int y, int z) {
        // The spawn command's reply begins with the new entity's numeric id, taken as the first
        // space-separated word.
        return s.run("spawn immersive_paintings:painting " + x + " " + y + " " + z).told("spawn").split(" ")[0];
    }

    private static ResourceLocation motive(Started s, String id) {
        // Looks the painting up by the numeric id that paintingAt returned.
        return ((ImmersivePaintingEntity) s.host().server().m_129783_().m_6815_(Integer.parseInt(id))).getMotive();
    }

    @Test
    void aForeignerMayNotRepaintAPaintingOnClaimedGroundButMayInTheWilderness() {
        try (Started s = Started.client("bob", "immersive_paintings")) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            String claimed = paintingAt(s, 2, 65, -11998);
            // Bob's earlier messages are drained so the refusal can be checked as the last thing
            // he is told.
            s.run("bob at 3 64 -11996", "tick 10").told("bob");
            s.run("bob interact " + claimed, "bob type immersive_paintings:sunset", "bob key enter");
            assertTrue(s.told("bob").endsWith("You cannot change that painting."));
            // After the refused edit the painting still has no motive at all.
            assertNull(motive(s, claimed));

            s.run("bob at 3000 64 -12000", "tick 10");
            String wild = paintingAt(s, 3001, 65, -12000);
            s.run("bob interact " + wild, "bob type immersive_paintings:sunset", "bob key enter");
            assertEquals(new ResourceLocation("immersive_paintings:sunset"), motive(s, wild));
        }
    }

    @Test
    void aForeignerMayNotResetAFlagBlockOnClaimedGroundButMayInTheWilderness() {
        try (Started s = Started.client("bob", "betsyross")) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot")
                    .run("alice place betsyross:flag_block 2 64 -11998", "bob at 3 64 -11996", "tick 10");
            s.told("bob");
            s.run("bob use 2 64 -11998", "bob type betsyross:red_cross", "bob key enter");
            assertTrue(s.told("bob").endsWith("You cannot change that flag."));
            // The flag block on claimed ground still carries no flag.
            assertNull(flagAt(s, 2, 64, -11998));

            // In the wilderness bob places his own flag block, and the same design sticks on it.
            s.run("bob at 3000 64 -12000", "tick 10", "bob place betsyross:flag_block 3001 64 -12000",
                    "bob use 3001 64 -12000", "bob type betsyross:red_cross", "bob key enter");
            assertEquals(new ResourceLocation("betsyross:red_cross"), flagAt(s, 3001, 64, -12000));
        }
    }
}
