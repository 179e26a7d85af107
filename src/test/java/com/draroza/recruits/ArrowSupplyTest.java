package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraft.server.level.ServerPlayer;

/** Archers of a fief's garrison restock from the realm's chest at the keep, and their lord hears when there is none. */
class ArrowSupplyTest {

    @Test
    void aGarrisonsArchersAskForArrowsAtTheKeepAndDrawThemFromTheRealmsChest() {
        try (Started s = Started.client("ada", "siegemachines")) {
            s.run("ada at 2000 64 -12000").found("ada", "North", "Kingsford");
            s.run("ada give minecraft:emerald 8", "spawn recruits:bowman 2001 64 -12000");
            ServerPlayer ada = s.host().player("ada");
            BowmanEntity bow = ada.m_284548_().m_6443_(BowmanEntity.class, ada.m_20191_().m_82400_(8), r -> true).get(0);
            // Hired; ada takes the arrows he came with out of his pack (a shift-click on its first slot, into her
            // hotbar's last); then garrisoned from the book; the works scouted and accepted on its Defences page.
            s.run("ada interact " + bow.m_19879_(), "ada click 185 127", "tick 1", "ada interact " + bow.m_19879_(),
                    "ada click 276 49 shift", "ada key escape", "ada key R", "tick 2", "ada click 378 90", "tick 1");
            assertTrue(s.told("ada").contains("Bowmen (1 men) now garrison Kingsford"));
            s.run("wait 1", "ada click 52 165", "tick 2");
            s.run("ada click " + s.at("ada", "Scout"), "tick 1");
            s.run("ada click " + s.at("ada", "Accept"), "tick 1", "ada key escape");
            s.told("ada");
            s.run("tick 40");
            String told = s.told("ada");
            assertTrue(told.contains("Your archers are out of arrows. Leave arrows in a chest at the rally point or the keep (2008, -11992)"), told);

            // A chest by the keep, stocked with those arrows (a shift-click on her hotbar's last slot).
            s.run("ada at 2010 64 -11992", "ada place minecraft:chest 2010 64 -11990", "ada use 2010 64 -11990",
                    "ada click 312 202 shift", "ada key escape", "tick 40");
            // His pack (slots 6 onward; 0-5 are his gear) held nothing but the arrows he came with (stone arrows:
            // NoVanillaGear swaps a vanilla arrow for the archery mod's).
            int arrows = 0;
            for (int i = 6; i < bow.getInventory().m_6643_(); i++) arrows += bow.getInventory().m_8020_(i).m_41613_();
            assertEquals(32, arrows);
        }
    }
}
