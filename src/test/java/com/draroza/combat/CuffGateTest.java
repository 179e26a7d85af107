package com.draroza.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.trade.Coins;
import com.draroza.war.War;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

class CuffGateTest {

    /** The Chancery's War Room pay link runs "ransom pay <captor>": the command CuffGate registers. */
    @Test
    void aCaptiveTakenInWarIsFreedByRansomPay() {
        try (Started s = Started.server()) {
            s.run("alice at 8 64 8").found("alice", "Aliceland", "Aliceland");
            s.run("bob at 4000 64 8").found("bob", "Bobland", "Bobland");
            RealmState st = RealmState.get(s.host().server());
            ServerPlayer alice = s.host().player("alice"), bob = s.host().player("bob");
            War war = new War();
            war.id = "war_test";
            war.attackerId = st.realmOf(bob.m_20148_()).id;
            war.defenderId = st.realmOf(alice.m_20148_()).id;
            war.state = "active";
            st.wars.put(war.id, war);

            s.run("alice /surrender", "bob give cuffed:handcuffs");
            bob.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation("cuffed:handcuffs"))));
            // Bob right-clicks alice with the cuffs: Forge posts the interaction.
            s.run("bob interact alice");
            assertTrue(s.told("alice").contains("CAPTURED! bob has taken alice prisoner. Ransom them for 16 gold: /ransom pay bob"));

            s.run("alice give lithiccoins:coin/bust/gold 64", "alice /ransom pay bob");
            String told = s.told("alice");
            assertTrue(told.contains("Ransom of 16 gold paid to bob for alice."), told);
            assertEquals(48 * 512, Coins.purse(alice));
        }
    }
}
