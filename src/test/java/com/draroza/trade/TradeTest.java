/*
 * Exercises coin stalls from start to finish through scripted commands. chestBefore places a chest
 * two blocks ahead of a player facing +z at eye height. lookAt turns another player at the same
 * spot toward that chest. alba founds alice's realm to stand in, and count sums a player's items
 * by registry id. The tests cover when a stall may open, buying with change, selling against a
 * funded till, closing and withdrawing stock, protection from strangers, blocks a stall may not
 * sit beside, and goods and food freshness across a restart. The purses show that 1 silver is 64
 * units and 1 gold is 512.
 */
package com.draroza.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Stalls: opening one, stocking it, and buying from and selling to it for coin. */
class TradeTest {

    /** The player places a chest two blocks in front of his eyes and turns to look at it. */
    private static ChestBlockEntity chestBefore(Started s, String who) {
        ServerPlayer p = s.host().player(who);
        // Yaw 0 faces +z and pitch 0 is level, so the block two ahead in z at eye level is in
        // view.
        p.m_146922_(0);
        p.m_146926_(0);
        // Floored to the containing block. A player at 0 64 -12000 has his eyes near y 65.6, so
        // the chest goes at 0 65 -11998.
        BlockPos pos = BlockPos.m_274561_(p.m_20185_(), p.m_20188_(), p.m_20189_() + 2);
        s.run(who + " place minecraft:chest " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        return (ChestBlockEntity) p.m_9236_().m_7702_(pos);
    }

    /** Turns a player toward the chest before whoever placed it (both stand on the same line). */
    private static void lookAt(Started s, String who) {
        // The player is only turned, not moved, so this works only because each test first moves
        // him to alice's spot, 0 64 -12000.
        s.host().player(who).m_146922_(0);
        s.host().player(who).m_146926_(0);
    }

    /** Alice's realm Alba, alice standing in it before an empty chest. */
    private static Started alba() {
        // Not closed here; each caller holds it in its own try-with-resources.
        Started s = Started.server();
        // Drains the founding messages so later told calls start clean.
        s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton").told("alice");
        return s;
    }

    private static int count(Started s, String who, String item) {
        Inventory inv = s.host().player(who).m_150109_();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (!inv.m_8020_(i).m_41619_() && BuiltInRegistries.f_257033_.m_7981_(inv.m_8020_(i).m_41720_())
                    .equals(new ResourceLocation(item))) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    @Test
    void aStallOpensOnlyOnAnEmptyContainerOnRealmLand() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton").told("alice");
            // Dave stands 800 blocks away, off Alba's claim, so his stall is refused.
            s.run("dave at 800 64 -12000");
            chestBefore(s, "dave");
            s.told("dave");
            s.run("dave /shop create Wild Stall");
            assertEquals("A stall must stand on claimed realm land.", s.told("dave"));

            // A hide shift-clicked from alice's hotbar into the chest's screen, then back out of it.
            BlockPos at = chestBefore(s, "alice").m_58899_();
            String use = "alice use " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
            // One leather is moved into the chest, which leaves it non-empty when the stall is
            // made.
            s.run("alice give minecraft:leather", use, "alice click 168 202 shift", "alice key escape", "alice /shop create Alba Goods");
            assertTrue(s.told("alice").startsWith("Empty that container first"));

            // The leather is shift-clicked back out, and now the empty chest opens as a stall, the
            // realm's only one.
            s.run(use, "alice click 168 77 shift", "alice key escape", "alice /shop create Alba Goods");
            assertTrue(s.told("alice").startsWith("⚖ Stall Alba Goods is open."));
            assertEquals(1, RealmState.get(s.host().server()).shops.size());
        }
    }

    @Test
    void aBuyerPaysTheTillGetsChangeAndTheKeeperCollects() {
        try (Started s = alba()) {
            s.run("alice give tfc:metal/ingot/bronze 10");
            chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop offer 3 silver",
                    "bob at 0 64 -12000", "bob give lithiccoins:coin/bust/gold 1");
            lookAt(s, "bob");
            // Stock falls from 10 only to 9 after both buys, so the keeper's own buy took nothing.
            s.run("alice /shop buy 1", "bob /shop buy 1");
            assertEquals(1, count(s, "bob", "tfc:metal/ingot/bronze"));
            // Bob pays 1 gold, which is 512 units, for 3 silver, which is 192: 512 - 192 = 320
            // comes back as change.
            assertEquals(512 - 192, Coins.purse(s.host().player("bob")));
            Shop stall = RealmState.get(s.host().server()).shops.values().iterator().next();
            assertEquals(192, stall.till);
            assertEquals(9, stall.offers.get(0).stock);

            s.run("alice /shop collect");
            // Collecting moves the whole till, 192, into alice's purse and leaves the till at 0.
            assertEquals(192, Coins.purse(s.host().player("alice")));
            assertEquals(0, stall.till);
        }
    }

    @Test
    void goodsSoldIntoAStallStayInItsChestAcrossARestart() {
        try (Started s = alba()) {
            BlockPos at = chestBefore(s, "alice").m_58899_();
            s.run("alice give lithiccoins:coin/bust/silver 1", "alice /shop create Alba Goods",
                    "alice /shop request leather 2 1 silver", "alice /shop fund 1 silver",
                    "bob at 0 64 -12000", "bob give minecraft:leather 2");
            lookAt(s, "bob");
            // The sell command names the item as the stall shows it on the request.
            String shown = RealmState.get(s.host().server()).shops.values().iterator().next().requests.get(0).item;
            s.run("bob /shop sell 1 " + shown);
            // After the restart the chest is read again from the world at the same spot, so the
            // two leather must have been saved in it.
            s.restart();
            ChestBlockEntity chest = (ChestBlockEntity) s.host().server().m_129783_().m_7702_(at);
            assertEquals(2, chest.m_8020_(0).m_41613_());
        }
    }

    @Test
    void closingAStallHandsItsKeeperTheUnsoldStockAndTheTill() {
        try (Started s = alba()) {
            s.run("alice give tfc:metal/ingot/bronze 10");
            chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop offer 3 silver",
                    "bob at 0 64 -12000", "bob give lithiccoins:coin/bust/silver 3");
            lookAt(s, "bob");
            // Closing returns the 9 unsold bronze and the 192 units paid in by bob.
            s.run("bob /shop buy 1", "alice /shop remove");
            assertEquals(9, count(s, "alice", "tfc:metal/ingot/bronze"));
            assertEquals(192, Coins.purse(s.host().player("alice")));
            assertTrue(RealmState.get(s.host().server()).shops.isEmpty());
        }
    }

    @Test
    void aBuyerWhoCannotPayGetsNothingAndLosesNothing() {
        try (Started s = alba()) {
            s.run("alice give tfc:metal/ingot/bronze 10");
            chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop offer 3 silver",
                    "bob at 0 64 -12000", "bob give lithiccoins:coin/bust/silver 2");
            lookAt(s, "bob");
            s.told("bob");
            s.run("bob /shop buy 1");
            // Bob's 2 silver, 128 units, fall short of 192. The refusal leaves his purse, his
            // inventory and the stock of 10 untouched.
            assertEquals("You need 3 silver and have 2 silver.", s.told("bob"));
            assertEquals(0, count(s, "bob", "tfc:metal/ingot/bronze"));
            assertEquals(128, Coins.purse(s.host().player("bob")));
            assertEquals(10, RealmState.get(s.host().server()).shops.values().iterator().next().offers.get(0).stock);
        }
    }

    @Test
    void aSellerIsPaidFromTheTillAndHisGoodsGoIntoTheChest() {
        try (Started s = alba()) {
            ChestBlockEntity chest = chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop request tfc:metal/ingot/bronze 4 1 silver",
                    "bob at 0 64 -12000", "bob give tfc:metal/ingot/bronze 4");
            lookAt(s, "bob");
            s.told("bob");
            s.run("bob /shop sell 1");
            // The request stands, but with nothing funded the stall cannot pay, so the sale is
            // refused.
            assertEquals("That stall's till is empty.", s.told("bob"));

            // The Chancery's sell button names the item it shows for the request.
            String shown = RealmState.get(s.host().server()).shops.values().iterator().next().requests.get(0).item;
            s.run("alice give lithiccoins:coin/bust/silver 1", "alice /shop fund 1 silver", "bob /shop sell 1 " + shown);
            // Once 1 silver is funded, bob receives 64 units, and his four bronze land in the
            // chest's first slot.
            assertEquals(64, Coins.purse(s.host().player("bob")));
            assertEquals(0, count(s, "bob", "tfc:metal/ingot/bronze"));
            assertEquals(4, chest.m_8020_(0).m_41613_());
        }
    }

    @Test
    void aVanillaRequestNamedBareIsSoldThroughTheNameTheStallShows() {
        try (Started s = alba()) {
            chestBefore(s, "alice");
            // The request names leather with no namespace; selling by the shown name must still
            // pay.
            s.run("alice give lithiccoins:coin/bust/silver 1", "alice /shop create Alba Goods",
                    "alice /shop request leather 2 1 silver", "alice /shop fund 1 silver",
                    "bob at 0 64 -12000", "bob give minecraft:leather 2");
            lookAt(s, "bob");
            String shown = RealmState.get(s.host().server()).shops.values().iterator().next().requests.get(0).item;
            s.run("bob /shop sell 1 " + shown);
            assertEquals(64, Coins.purse(s.host().player("bob")), s.told("bob"));
        }
    }

    @Test
    void aStrangerCanNeitherOpenNorBreakAStallButItsKeeperMayDismantleIt() {
        try (Started s = alba()) {
            s.run("alice give tfc:metal/ingot/bronze 10");
            ChestBlockEntity chest = chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop offer 3 silver", "bob at 0 64 -12000");
            s.told("bob");
            BlockPos at = chest.m_58899_();
            String xyz = at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
            // The stranger's use shows the listing instead of the chest's screen, and his break
            // leaves the stall standing.
            s.run("bob use " + xyz, "bob break " + xyz);
            assertTrue(s.host().player("bob").m_9236_().m_8055_(at).m_60734_() == Blocks.f_50087_);
            assertTrue(s.told("bob").contains("1. bronze — 3 silver each · 10 in stock"));
            assertFalse(s.host().player("bob").f_36096_ instanceof ChestMenu);
            // Crouching, the keeper opens the chest itself.
            s.run("alice sneak on", "alice use " + xyz);
            assertTrue(s.host().player("alice").f_36096_ instanceof ChestMenu);

            // The keeper breaking the chest closes the stall and returns all 10 unsold bronze to
            // her.
            s.run("alice break " + xyz);
            assertTrue(RealmState.get(s.host().server()).shops.isEmpty());
            assertEquals(10, count(s, "alice", "tfc:metal/ingot/bronze"));
        }
    }

    @Test
    void aStallStandsAloneWithNoChestBesideItNorHopperOrRailBeneath() {
        try (Started s = alba()) {
            // The second chest and the hopper are both refused, so the stall stays a single chest
            // with nothing draining it.
            s.run("alice place minecraft:chest 0 65 -11998", "alice /shop create Alba Goods", "alice place minecraft:chest 1 65 -11998",
                    "alice place minecraft:hopper 0 64 -11998");
            assertEquals("⚖ Stall Alba Goods is open. Stock it with /shop offer <price> <denom> while holding goods.\n"
                    + "A stall must stand alone — that chest would join it into a double chest.\n"
                    + "A hopper may not sit beneath a stall — it would drain it.", s.told("alice"));
            assertEquals(ChestType.SINGLE, s.host().player("alice").m_9236_().m_8055_(new BlockPos(0, 65, -11998)).m_61143_(ChestBlock.f_51479_));

            // The barrel over a rail is refused at first, then opens once the rail beneath it is
            // broken.
            s.run("alice at 3 64 -12000", "alice place minecraft:rail 3 64 -11998", "alice place minecraft:barrel 3 65 -11998",
                    "alice /shop create Alba Barrel", "alice break 3 64 -11998", "alice /shop create Alba Barrel");
            assertTrue(s.told("alice").matches("There is a rail beneath that container .*\n⚖ Stall Alba Barrel is open\\..*"));
        }
    }

    @Test
    void withdrawingAnOfferHandsBackAndNamesTheWholeStock() {
        try (Started s = alba()) {
            s.run("alice give tfc:metal/ingot/bronze 10");
            chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop offer 3 silver");
            s.told("alice");
            // Unlisting returns the whole stock of 10 and names that count in the reply.
            s.run("alice /shop unlist offer 1");
            String told = s.told("alice");
            assertTrue(told.startsWith("Withdrawn: 10x "), told);
            assertEquals(10, count(s, "alice", "tfc:metal/ingot/bronze"));
        }
    }

    @Test
    void foodSoldIntoAStallSellsAgainOnceItsKeeperOffersIt() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            BlockPos at = chestBefore(s, "alice").m_58899_();
            s.run("alice /shop create Alba Goods", "alice give lithiccoins:coin/bust/silver 2",
                    "alice /shop request tfc:food/cheese 4 1 silver 2", "alice /shop fund 2 silver",
                    "carol at 0 64 -12000", "carol give tfc:food/cheese 4");
            lookAt(s, "carol");
            // Crouching, the keeper shift-clicks carol's cheese out of the chest and selects
            // hotbar slot 8 to hold it, then lists it for 1 silver.
            s.run("carol /shop sell 1", "alice sneak on", "alice use " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(),
                    "alice click 168 77 shift", "alice key escape", "alice select 8", "alice /shop offer 1 silver",
                    "bob at 0 64 -12000", "bob give lithiccoins:coin/bust/gold 1");
            lookAt(s, "bob");
            // Bob buys the four cheese with gold, then sells them back against the same request,
            // so cheese that passed through the stall still counts as good.
            s.run("bob /shop buy 1 4", "bob /shop sell 1");
            assertTrue(s.told("bob").endsWith("Sold 4x cheese for 1 silver."));
        }
    }

    @Test
    void foodRotsOnceItsShelfLifeHasPassedAcrossARestart() {
        try (Started s = alba()) {
            s.run("alice give tfc:food/cheese 1", "alice give lithiccoins:coin/bust/silver 1");
            chestBefore(s, "alice");
            s.run("alice /shop create Alba Goods", "alice /shop request tfc:food/cheese 1 1 silver", "alice /shop fund 1 silver",
                    "bob at 0 64 -12000", "bob give tfc:food/cheese 1", "tick 12000");
            // 12000 ticks before the restart and 12000 after it must add up across the restart for
            // the food to rot.
            s.restart().run("tick 12000", "alice at 0 64 -12000", "bob at 0 64 -12000");
            lookAt(s, "alice");
            lookAt(s, "bob");
            s.told("alice");
            s.run("alice /shop offer 1 silver", "alice /shop barter minecraft:leather 1");
            // Her rotten cheese can be neither offered nor bartered.
            assertEquals("Nobody buys rotten food.\nNobody wants rotten food.", s.told("alice"));
            s.run("bob /shop sell 1");
            // Bob's cheese has rotted too, so it no longer counts as cheese he can sell.
            assertEquals("You need 1x cheese to sell.", s.told("bob"));
        }
    }
}
