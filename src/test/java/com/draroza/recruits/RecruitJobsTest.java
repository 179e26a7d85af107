/*
 * Covers a lord's hired men: hiring from a camp, hunger, diet and its toll on an attribute, and
 * loyalty after a lost war. Most tests start from hired(), which founds two realms, spawns a camp
 * with an operator command and has alice hire its men. men() then collects alice's recruits by
 * owner across the whole level. Hunger and diet values are read after fixed tick counts, at twenty
 * ticks to the second, so the expected figures follow from per-second rates.
 */
package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.camps.Camp;
import com.draroza.camps.CampState;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** A lord's hired men: hunger, diet and loyalty, on men an operator hires from a camp with /wsdebug hireall. */
class RecruitJobsTest {

    /** alice (an operator) of Avalon and bob of Britannia; a camp is sited, built and manned; alice hires its men. */
    private static Started hired() {
        Started s = Started.server();
        s.run("alice op", "alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 1600 64 -12000").found("bob", "Britannia", "Londinium");
        // The 200 ticks let the spawned camp come into being before the first camp is read from
        // CampState.
        s.run("alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
        // The test takes whichever camp the iterator yields first; only one was spawned.
        Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
        s.told("");
        // Alice moves to the camp's own coordinates so that the 64-block hireall radius covers its
        // men.
        return s.run("alice at " + c.x + " " + c.y + " " + c.z, "alice /wsdebug hireall 64");
    }

    /** alice's men. */
    private static List<AbstractRecruitEntity> men(Started s) {
        UUID alice = s.host().player("alice").m_20148_();
        List<AbstractRecruitEntity> out = new ArrayList<>();
        // Every entity in the level is checked, and only recruits owned by alice's id are kept, so
        // unowned men and bob's are left out.
        for (Entity e : s.host().server().m_129783_().m_8583_())
            if (e instanceof AbstractRecruitEntity r && alice.equals(r.getOwnerUUID())) out.add(r);
        return out;
    }

    @Test
    void hireallHiresTheUnownedMenAround() {
        try (Started s = hired()) {
            List<AbstractRecruitEntity> men = men(s);
            assertFalse(men.isEmpty());
            // The reply must name exactly the number of men found owned by alice.
            assertEquals("Hired " + men.size() + " soldier(s) within 64 blocks.", s.told("alice"));
        }
    }

    @Test
    void aMansHungerFallsEachSecond() {
        try (Started s = hired()) {
            AbstractRecruitEntity man = men(s).get(0);
            // Below 70 he eats the potato he came with first, which fills him by 20.
            float before = man.getHunger();
            s.run("tick 40");
            // Over 40 ticks (2 s), hunger falls 0.1 a second, a loss of 0.2, while the potato adds
            // 20; for example, 60 becomes 79.8.
            assertEquals(before + 20 - 0.2f, man.getHunger(), 0.01f);
            before = man.getHunger();
            s.run("tick 200");
            // Over 200 ticks (10 s) with nothing eaten, the same rate removes 1.0.
            assertEquals(before - 1.0f, man.getHunger(), 0.01f);
        }
    }

    @Test
    void aDietWithoutVarietySinksWeakensAndCostsHealth() {
        try (Started s = hired()) {
            AbstractRecruitEntity man = men(s).get(0);
            // His pack emptied of his starting ration (TFC's potato) and all else: no food at all.
            for (int i = 6; i < man.getInventory().m_6643_(); i++) man.getInventory().m_6836_(i, ItemStack.f_41583_);
            double base = man.m_21051_(Attributes.f_22276_).m_22135_();
            s.run("tick 1600");
            // After 1600 ticks (80 s) without food, the diet stands at 30 and the attribute read
            // at the start has fallen by 1.2.
            assertEquals(30f, man.getPersistentData().m_128457_("wsDiet"), 0.01f);
            assertEquals(base - 1.2, man.m_21051_(Attributes.f_22276_).m_22135_(), 0.01);
        }
    }

    @Test
    void aPackOfVariedFoodRaisesADietButBadFoodInItPullsItDown() {
        try (Started s = Started.client("alice")) {
            AbstractRecruitEntity man = s.run("alice at 0 64 -12000").hire("alice", 1, -12000);
            // Three foods, shift-clicked from alice's hotbar (slots 2-4, the first holds her emeralds) into his pack.
            s.run("alice give tfc:food/wheat_bread 4", "alice give tfc:food/cheese 4", "alice give tfc:food/red_apple 4",
                    "alice give minecraft:rotten_flesh", "alice interact " + man.m_19879_(), "alice click 186 230 shift",
                    "alice click 204 230 shift", "alice click 222 230 shift", "tick 400");
            // The three varied foods bring the diet to 55 over 400 ticks. The rotten flesh and 200
            // more ticks then pull it down to 51.5.
            assertEquals(55f, man.getPersistentData().m_128457_("wsDiet"), 0.01f);
            s.run("alice click 240 230 shift", "tick 200");
            assertEquals(51.5f, man.getPersistentData().m_128457_("wsDiet"), 0.01f);
        }
    }

    @Test
    void aLostWarShakesLoyaltyWhichThenRecovers() {
        try (Started s = hired()) {
            // The first 100 ticks pass before the baseline loyalty is read.
            s.run("tick 100");
            List<AbstractRecruitEntity> men = men(s);
            float before = men.get(0).getPersistentData().m_128457_("wsLoyalty");
            // Britannia declares war on Avalon and is scored 4000. Loyalty must drop within 150
            // ticks and then rise over 300 more.
            s.run("alice /wsdebug realm founded avalon 100", "bob give lithiccoins:coin/bust/gold 8",
                    "bob /realm war declare Avalon humiliate", "alice /wsdebug war muster britannia", "tick 120",
                    "alice /wsdebug war score britannia 4000", "tick 150");
            float shaken = men.get(0).getPersistentData().m_128457_("wsLoyalty");
            assertTrue(shaken < before, before + " -> " + shaken);
            s.run("tick 300");
            assertTrue(men.get(0).getPersistentData().m_128457_("wsLoyalty") > shaken);
        }
    }
}
