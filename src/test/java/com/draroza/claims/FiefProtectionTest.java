package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;

import immersive_paintings.entity.ImmersivePaintingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Who may change claimed ground: the paintings, flags and chisels of the guards that ask FiefProtection. */
class FiefProtectionTest {

    /** Alice's Avalon is seated at 0 0, Bob's Britannia at 3000 3000. */
    private static Started twoRealms() {
        Started s = Started.avalonAndBritannia();
        s.told("alice");
        return s;
    }

    private static ImmersivePaintingEntity paintingAt(ServerPlayer in, int x, int y, int z) {
        ImmersivePaintingEntity painting = new ImmersivePaintingEntity(null, in.m_9236_());
        painting.m_6021_(x + 0.5, y, z + 0.5);
        return painting;
    }

    @Test
    void foreignGroundRefusesPaintingAndChiselAndSaysWhose() {
        try (Started s = twoRealms()) {
            s.run("bob at 4 64 4");
            ServerPlayer bob = s.host().player("bob");
            assertEquals("§cThis ground belongs to §eAvalon§c; you may not change it.",
                    ArtGuard.paintingRefusal(bob, paintingAt(bob, 2, 65, 2)));
            s.told("bob");
            assertFalse(ChiselGuard.mayChange(bob, new BlockPos(2, 64, 2)));
            assertEquals("This ground belongs to Avalon; you may not change it.", s.told("bob"));
        }
    }

    @Test
    void claimedGroundStaysClosedAfterARestart() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 0").found("alice", "Avalon", "Camelot");
            // The restarted server's ledger counts its changes from 0 again: the claim index must not be the old one.
            s.restart().run("bob at 4 64 4");
            assertFalse(ChiselGuard.mayChange(s.host().player("bob"), new BlockPos(2, 64, 2)));
        }
    }

    @Test
    void ownAndTrustedGroundIsOpen() {
        try (Started s = twoRealms()) {
            s.run("bob at 4 64 4");
            ServerPlayer alice = s.host().player("alice");
            ServerPlayer bob = s.host().player("bob");
            assertNull(ArtGuard.flagRefusal(alice, new BlockPos(2, 64, 2)));
            s.run("alice /realm trust Britannia");
            assertTrue(ChiselGuard.mayChange(bob, new BlockPos(2, 64, 2)));
        }
    }

    @Test
    void atWarTheFoeMayChangeTheOpenedFiefButNotWithAChisel() {
        try (Started s = twoRealms()) {
            RealmState st = RealmState.get(s.host().server());
            Realm britannia = Realms.byName(st, "Britannia");
            // A new realm's peace and a war's muster last days: both are let run out here.
            britannia.foundedAtMs = 1L;
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia humiliate");
            st.wars.values().forEach(w -> w.musterEndMs = 0L);
            s.run("tick 100");
            // A siege order (it needs an army) gives notice on the seat; that notice has run out.
            String seat = Fiefs.seatAt(britannia, "minecraft:overworld", 3000 >> 4, 3000 >> 4).key();
            st.wars.values().forEach(w -> w.notices.put(seat, 0L));

            s.run("alice at 3004 64 3004");
            ServerPlayer alice = s.host().player("alice");
            assertNull(ArtGuard.paintingRefusal(alice, paintingAt(alice, 3002, 65, 3002)));
            s.told("alice");
            assertFalse(ChiselGuard.mayChange(alice, new BlockPos(3002, 64, 3002)));
            assertEquals("⚔ In war, enemy walls fall to engines and picks, not chisels.", s.told("alice"));
        }
    }
}
