package com.draroza;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroza.realm.Flags;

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
}
