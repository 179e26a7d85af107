package com.draroza;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroza.core.RealmState;
import com.draroza.realm.Flags;
import com.draroza.realm.Realms;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The client half, started with the server as a client for alice: keys, clicks and screens read as text. */
class ClientStartTest {

    @Test
    void keyJOpensTheChanceryOnTheCourtAndASealTurnsThePage() {
        try (Started s = Started.client("alice")) {
            // 40 ticks: the server's next realm tag sync, which the realm HUD shows.
            s.found("alice", "Avalon", "Camelot").run("tick 40", "alice key J", "alice screen");
            String court = s.told("alice screen");
            assertTrue(court.contains("⚑ Avalon — Lord"), court);
            assertTrue(court.contains("[ChanceryScreen") && court.contains("THE COURT")
                    && court.contains("Avalon"), court);

            // The second seal down the margin: Members & Roles.
            s.run("alice click 52 61", "alice screen");
            String members = s.told("alice screen");
            assertTrue(members.contains("MEMBERS"), members);
            assertFalse(members.contains("THE COURT"), members);
        }
    }

    @Test
    void staffFlagReviewOpensTheReviewScreenForAnOperator() {
        try (Started s = Started.client("alice")) {
            s.found("alice", "Avalon", "Camelot");
            CompoundTag flag = new CompoundTag();
            flag.m_128382_("px", new byte[Flags.SIZE]);
            Flags.submit(s.host().player("alice"), flag);

            s.run("alice op", "alice /staff flag review", "alice screen");
            String screen = s.told("alice screen");
            assertTrue(screen.contains("[FlagReviewScreen") && screen.contains("Avalon")
                    && screen.contains("sent by alice"), screen);
        }
    }

    @Test
    void holdingDissolveForTwoSecondsEndsTheRealm() {
        try (Started s = Started.client("alice")) {
            // Dissolve, bottom right of the court; the plate's hold button, right of "Keep it".
            s.found("alice", "Avalon", "Camelot").run("alice key J", "alice click 370 205", "alice hold 280 162 2");
            s.told("alice");
            s.run("alice /realm list");
            String list = s.told("alice");
            assertFalse(list.contains("Avalon"), list);
        }
    }

    @Test
    void holdingDeclareOnTheWarRoomDeclaresTheWar() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 0").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 3000").found("bob", "Britannia", "Londinium");
            // Britannia is past the new realm's peace.
            Realms.byName(RealmState.get(s.host().server()), "Britannia").foundedAtMs = 0;
            // The War Room's seal, Declare, Britannia, "Humiliate", then the hold.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice key J", "alice click 52 145", "alice click 100 205",
                    "alice click 160 123", "alice click 160 123", "alice hold 280 162 2");
            s.told("alice");
            s.run("alice /realm war status");
            String status = s.told("alice");
            assertTrue(status.contains("Avalon vs Britannia"), status);
        }
    }

    @Test
    void headTagsAndThePlayerListShowEachPlayersRealm() {
        try (Started s = Started.client("alice")) {
            s.run("alice at 0 64 0").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 3000").found("bob", "Britannia", "Londinium");
            // 40 ticks: the server's next realm tag sync, which the tags and the list show.
            s.run("bob at 5 64 5", "tick 40", "alice screen");
            String near = s.told("alice screen");
            assertTrue(near.contains("[name tag] ") && near.contains("[Britannia] bob"), near);
            assertFalse(near.contains("[player list]"), near);

            s.run("alice key tab");
            String list = s.told("alice screen");
            assertTrue(list.contains("[player list] Lord [Avalon] alice"), list);
            assertTrue(list.contains("[player list] Lord [Britannia] bob"), list);
        }
    }
}
