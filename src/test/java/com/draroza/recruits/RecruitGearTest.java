/*
 * Spawns bowmen, crossbowmen and shieldmen to check the items they end up holding, and has players
 * strike at a raised vanilla shield to measure how much it stops. One helper turns a stack into
 * comparable text. The other fetches a spawned recruit by the number that the spawn command
 * reports.
 */
package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** No vanilla gear: a recruit spawned with his kind's vanilla kit is rearmed with the modded items, and a vanilla shield blocks less. */
class RecruitGearTest {

    private static String id(ItemStack s) {
        // An empty stack reads "empty". Any other stack reads as count, "x", registry id; for
        // example, 32 stone arrows give "32xtfc_arch:stone_arrow".
        return s.m_41619_() ? "empty" : s.m_41613_() + "x" + BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
    }

    private static AbstractRecruitEntity spawned(Started s, String line) {
        s.run(line);
        // The first space-separated word of what was told to "spawn" is parsed as the entity's
        // number. A non-numeric word makes parseInt throw and fails the test.
        String id = s.told("spawn").split(" ")[0];
        return (AbstractRecruitEntity) s.host().server().m_129783_().m_6815_(Integer.parseInt(id));
    }

    @Test
    void spawnedBowmenCrossbowmenAndShieldmenLoseTheirVanillaBowsCrossbowsArrowsAndShields() {
        try (Started s = Started.server()) {
            AbstractRecruitEntity bow = spawned(s, "spawn recruits:bowman 3 64 -11990");
            assertEquals("1xtfc_arch:shortbow", id(bow.m_21205_()));
            // Slot 6 of the recruit's inventory is where the arrows of both ranged kinds are
            // checked.
            assertEquals("32xtfc_arch:stone_arrow", id(bow.getInventory().m_8020_(6)));
            AbstractRecruitEntity xbow = spawned(s, "spawn recruits:crossbowman 4 64 -11990");
            assertEquals("empty", id(xbow.m_21205_()), "the crossbow is taken away");
            assertEquals("32xtfc_arch:stone_arrow", id(xbow.getInventory().m_8020_(6)));
            AbstractRecruitEntity shield = spawned(s, "spawn recruits:recruit_shieldman 5 64 -11990");
            assertEquals("1xmagistuarmory:wood_roundshield", id(shield.m_21206_()));
        }
    }

    @Test
    void aVanillaShieldRaisedFiveTicksBlocksAtMostFiveOfABlowFromInFront() {
        try (Started s = Started.server()) {
            // alice faces south, bob south of her, carol behind her.
            s.run("alice at 100 64 -12000", "bob at 100 64 -11998", "carol at 100 64 -12002",
                    "alice give minecraft:shield", "alice use", "tick 5", "bob hit alice 10");
            // Alice drops from 20 to 15 under bob's 10-point blow from the front, so the shield
            // blocked 5.
            assertEquals(15.0F, s.host().player("alice").m_21223_());
            s.run("carol hit alice 3");
            // Carol strikes from behind, where the shield does not face, so the full 3 lands: 15
            // becomes 12.
            assertEquals(12.0F, s.host().player("alice").m_21223_());
        }
    }
}
