/*
 * Tests the server side of the Chancery: who can open it, and the snapshot tag the book is drawn
 * from. The snapshot helper asks Chancery for a player's compound tag, and relations flattens its
 * relation list into "kind realm" lines. Checks cover the crown's and a commoner's power masks, a
 * stranger's snapshot, offers shown until both sides agree, the map centred on the player, and a
 * banner swatch setting the realm's colour through the client.
 */
package com.draroza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.client.ChanceryScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** The server side of the Chancery: who may open it, and the snapshot the book is drawn from. */
class GuiTest {

    private static CompoundTag snapshot(Started s, String who) {
        // The snapshot is built from the server's player, not from the client.
        return Chancery.snapshot(s.host().player(who));
    }

    /** The snapshot's relations as "kind realm" lines. */
    private static List<String> relations(CompoundTag d) {
        List<String> out = new ArrayList<>();
        // The 10 asks for entries of NBT compound type, each one relation.
        for (Tag t : d.m_128437_("relations", 10)) {
            CompoundTag r = (CompoundTag) t;
            // "k" holds the relation's kind and "n" the other realm's name.
            out.add(r.m_128461_("k") + " " + r.m_128461_("n"));
        }
        return out;
    }

    @Test
    void aGameWithoutTheChanceryIsToldToUpdate() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000");
            s.told("alice");
            s.run("alice /chancery");
            // A server-only game has no Chancery screen, so the player is told to update instead.
            assertEquals("Your game doesn't have this Chancery yet — update the Draroza modpack to open it.",
                    s.told("alice"));
        }
    }

    @Test
    void theChanceryOpensOnTheClient() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 -12000");
            assertFalse(Minecraft.m_91087_().f_91080_ instanceof ChanceryScreen);
            s.run("alice /chancery", "tick 1");
            // One tick after /chancery the client shows the ChanceryScreen.
            assertInstanceOf(ChanceryScreen.class, Minecraft.m_91087_().f_91080_);
        }
    }

    @Test
    void theCrownHoldsEveryPowerAndACommonerOnlyWhatTheCommonsGrant() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            s.run("carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Alba", "dave at 20 64 -12000");
            CompoundTag crown = snapshot(s, "alice");
            assertEquals("Alba", crown.m_128461_("realm"));
            assertTrue(crown.m_128471_("crown"));
            // The crown holds one bit per entry of PERMS; with four entries the mask would be 15.
            assertEquals((1 << Chancery.PERMS.length) - 1, crown.m_128451_("perms"));
            // The count is of members: alice and carol, as dave never joined.
            assertEquals(2, crown.m_128451_("members"));

            CompoundTag commoner = snapshot(s, "carol");
            assertFalse(commoner.m_128471_("crown"));
            // Bit 0, value 1, is claim.
            assertEquals(1, commoner.m_128451_("perms"));   // "claim", the commons' one power

            CompoundTag stranger = snapshot(s, "dave");
            assertFalse(stranger.m_128441_("has"));
            // A stranger has no realm, so "has" is absent, yet a 13 by 13 map of 169 cells is
            // still sent.
            assertEquals(13 * 13, stranger.m_128463_("map").length);
        }
    }

    @Test
    void theSnapshotShowsOffersUntilTheyAreSealed() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            s.run("bob at 1600 64 -12000").found("bob", "Brea", "Breaton");
            s.run("alice /realm ally offer Brea", "bob /realm fealty demand Alba");
            // Alice sees her own outgoing offer and Brea's fealty demand, in that order; bob sees
            // only the offer coming in.
            assertEquals(List.of("ally_out Brea", "fealty_demand Brea"), relations(snapshot(s, "alice")));
            assertEquals(List.of("ally_in Alba"), relations(snapshot(s, "bob")));

            s.run("bob /realm ally offer Alba");
            // Bob's offer back meets alice's, and the pair becomes a plain alliance.
            assertEquals(List.of("ally Alba"), relations(snapshot(s, "bob")));
        }
    }

    @Test
    void theMapCentresOnThePlayersOwnChunk() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            CompoundTag d = snapshot(s, "alice");
            // Cell 6*13+6, index 84, is the middle of the 13 by 13 grid and holds 1; the palette's
            // first entry is "own".
            assertEquals(1, d.m_128463_("map")[6 * 13 + 6]);
            assertEquals("own", d.m_128437_("palette", 10).m_128728_(0).m_128461_("rel"));
        }
    }

    @Test
    void aBannerSwatchSetsTheRealmsColour() {
        try (Started s = Started.client("alice")) {
            s.found("alice", "Avalon", "Camelot").run("tick 40", "alice key J");
            s.told("alice");
            // The Banner button, then the eighth swatch of the palette, #2d5c9e.
            s.run("alice click 380 170", "alice click 407 130");
            assertEquals("Realm colour set to #2d5c9e.", s.told("alice"));
        }
    }
}
