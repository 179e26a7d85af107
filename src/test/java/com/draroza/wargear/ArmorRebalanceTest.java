package com.draroza.wargear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

/** The second mod (War Gear): armour pieces put on one tier curve when their modifiers are asked for. */
class ArmorRebalanceTest {

    /** The other mods' pieces, there before the server starts as their items would be (each its own armour 1, toughness 5). */
    @BeforeAll
    static void pieces() {
        for (String id : List.of("tfc:metal/chestplate/black_steel", "tfc:metal/chestplate/blue_steel",
                "somemod:iron_chainmail_hauberk", "magistuarmory:leather_gambeson"))
            Registry.register(BuiltInRegistries.f_257033_, id, new ArmorItem(EquipmentSlot.CHEST, 1, 5, new Item.Properties()));
        Registry.register(BuiltInRegistries.f_257033_, "somemod:wooden_mask", new ArmorItem(EquipmentSlot.HEAD, 1, 5, new Item.Properties()));
    }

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
            assertEquals(4, wears(s, "c", "somemod:iron_chainmail_hauberk")[0]);
            // A zero-toughness tier takes the piece's own toughness away; an untiered piece keeps its own.
            assertEquals(0.0, wears(s, "d", "magistuarmory:leather_gambeson")[1]);
            assertEquals(1, wears(s, "e", "somemod:wooden_mask")[0]);
        }
    }
}
