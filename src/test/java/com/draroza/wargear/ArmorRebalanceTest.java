package com.draroza.wargear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** The second mod (War Gear): armour pieces put on one tier curve when their modifiers are asked for. */
class ArmorRebalanceTest {

    /** The player puts each piece on from his hand; his armour and toughness a tick later. */
    private static double[] wears(Started s, String player, String... ids) {
        for (String id : ids) s.run(player + " give " + id, player + " use");
        Player p = s.run("tick 1").host().player(player);
        return new double[]{p.m_21133_(Attributes.f_22284_), p.m_21133_(Attributes.f_22285_)};
    }

    @Test
    void wornArmourCountsAtItsTierForItsSlot() {
        try (Started s = Started.server()) {
            // Diamond takes the steel row (chest 7, not the game's 8), iron boots 2 and iron's toughness 1.0.
            double[] worn = wears(s, "alice", "minecraft:diamond_chestplate", "minecraft:iron_boots");
            assertEquals(9, worn[0]);
            assertEquals(3.0, worn[1]);
        }
    }

    @Test
    void otherModsPiecesTakeTheFirstTierTheirNameMatches() {
        try (Started s = Started.server()) {
            assertEquals(8, wears(s, "a", "tfc:metal/chestplate/black_steel")[0]);
            assertEquals(9, wears(s, "b", "tfc:metal/chestplate/blue_steel")[0]);
            assertEquals(4, wears(s, "c", "magistuarmory:chainmail_chestplate")[0]);
            // A bronze piece takes its tier's toughness; an untiered piece (Maximilian plate) keeps its own armour.
            assertEquals(0.5, wears(s, "d", "tfc:metal/chestplate/bronze")[1]);
            assertEquals(3, wears(s, "e", "magistuarmory:maximilian_helmet")[0]);
        }
    }
}
