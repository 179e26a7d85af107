/*
 * Runs one barter stall from start to finish. The keeper lists bread for leather and sees the
 * stall in her list, and a stranger views it. The stranger is first refused for want of leather,
 * then trades.
 */
package com.draroza.trade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.ItemCosts;

/** A stall that swaps goods for goods, its keeper's list of stalls and a stranger's view of it. */
class BarterTest {

    @Test
    void aStrangerViewsAStallAndTradesLeatherForItsBread() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            // The four bread she holds become the listing's goods, traded for two leather each
            // time.
            s.run("alice place minecraft:chest 0 65 -11998", "alice give minecraft:bread 4", "alice /shop create Bakery",
                    "alice /shop barter minecraft:leather 2", "alice /shop mine");
            String keeper = s.told("alice");
            assertTrue(keeper.endsWith("Barter listed: 4x bread for 2x leather.\n⚖ Your stalls (1)\n"
                    + " Bakery at 0 65 -11998 till nothing · 1 listings, 1 in stock\nIn all your tills: nothing. (/shop collect, looking at a stall)"), keeper);

            s.run("bob at 0 64 -12000", "bob /shop view", "bob /shop trade 1");
            String bob = s.told("bob");
            // Bob carries no leather yet, so the trade is refused and tells him how much he needs
            // against how much he carries.
            assertTrue(bob.endsWith("⚖ Bakery — keeper alice\nBarter (/shop trade <n>)\n 1. 4x bread for 2x leather\n"
                    + "You need 2x leather and carry 0."), bob);
            s.run("bob give minecraft:leather 2", "bob /shop trade 1");
            assertTrue(s.told("bob").endsWith("Traded 2x leather for 4x bread."));
            // Bob must end up holding the four bread from the stall.
            assertTrue(ItemCosts.has(s.host().player("bob"), List.of(new DrarozaConfig.Cost("minecraft:bread", 4))));
        }
    }
}
