package com.draroza.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.trade.Coins;

import net.minecraftforge.fml.loading.FMLPaths;

class CuffGateTest {

    /** The Chancery's War Room pay link runs "ransom pay <captor>": the command CuffGate registers. With Cuffed, the irons are real. */
    @Test
    void aCaptiveTakenInWarIsFreedByRansomPay() throws Exception {
        try (Started s = Started.server("cuffed")) {
            // The owner's tuning file: no new-realm peace, no muster.
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json"),
                    "{\"NEW_REALM_PROTECTION_MS\": 0, \"WAR_MUSTER_MS\": 0}");
            s.restart();
            s.run("alice at 8 64 -12000").found("alice", "Aliceland", "Aliceland");
            s.run("bob at 4000 64 -12000").found("bob", "Bobland", "Bobland");
            s.run("bob give lithiccoins:coin/bust/gold 4", "bob /realm war declare Aliceland subjugate", "tick 100");
            assertTrue(s.told("bob").contains("War declared!"));

            s.run("alice /surrender");
            assertTrue(s.told("alice").contains("You have SURRENDERED. Anyone may cuff you for the next 7s."));
            // The cuffs go into bob's first free slot, the selected one: his main hand. He right-clicks alice.
            s.run("bob give cuffed:handcuffs", "bob interact alice");
            assertTrue(s.told("alice").contains("CAPTURED! bob has taken alice prisoner. Ransom them for 16 gold: /ransom pay bob"));

            s.run("alice give lithiccoins:coin/bust/gold 64", "alice /ransom pay bob");
            String told = s.told("alice");
            assertTrue(told.contains("Ransom of 16 gold paid to bob for alice. They walk free."), told);
            assertEquals(48 * 512, Coins.purse(s.host().player("alice")));
        }
    }
}
