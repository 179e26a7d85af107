/*
 * Checks which sound ids reach the client's sound manager for the /music switches, a declared war,
 * an ended war and a newly founded realm. Calls go straight to Cues or through scripted commands.
 * heard() drains the sound manager's record after each read, so each assertion sees only what
 * played since the last one. war() places a finished war between a one-member realm "north" and an
 * empty "south" into RealmState.
 */
package com.draroza.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.war.War;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Sound cues sent to the players' clients, and /music. */
class CuesTest {

    /** What the client's sound manager was asked to play since the last call, as ids. */
    private static List<String> heard() {
        // Copies the ids into a new list before clearing the record; the returned list is
        // therefore not emptied by the clear that follows.
        List<String> out = Minecraft.m_91087_().m_91106_().played().stream()
                .map(s -> s.m_7904_().toString()).collect(Collectors.toList());
        Minecraft.m_91087_().m_91106_().played().clear();
        return out;
    }

    @Test
    void musicOffIsRememberedAndMutesOnlyMusic() {
        try (Started s = Started.client("alice")) {
            s.run("alice /music off");
            assertTrue(s.told("alice").contains("Draroza music OFF."));
            ServerPlayer alice = s.host().player("alice");
            // With music off, a music cue (VICTORY) is refused and reports false, while a sound
            // effect (COIN) still plays.
            assertFalse(Cues.play(alice, Cues.Cue.VICTORY));
            assertTrue(Cues.play(alice, Cues.Cue.COIN));
            assertEquals(List.of("draroza:sfx.coin"), heard());
            // After a restart, /music still reports music as off, so the setting outlives the
            // server.
            s.restart().run("alice /music");
            String told = s.told("alice");
            assertTrue(told.contains("Draroza music OFF: [turn on]"), told);
            assertTrue(told.contains("Stingers ON: [turn off]"), told);
        }
    }

    @Test
    void aDeclaredWarStingsThenMustersOnceTheStingHasDiedAway() {
        try (Started s = Started.client("alice")) {
            War w = war(s, "");
            // Drains whatever played while the war was being set up, so the next assertion sees
            // only the sting.
            heard();
            Cues.warDeclared(RealmState.get(s.host().server()), w);
            assertEquals(List.of("draroza:sfx.war"), heard());
            // Nothing plays for 129 ticks, and the muster music starts on tick 130 after the
            // sting.
            s.run("tick 129");
            assertEquals(List.of(), heard());
            s.run("tick 1");
            assertEquals(List.of("draroza:music.muster"), heard());
        }
    }

    @Test
    void anEndedWarTellsEachSideItsOwnOutcome() {
        try (Started s = Started.client("alice")) {
            RealmState st = RealmState.get(s.host().server());
            War won = war(s, "attacker");
            heard();
            // Only alice's client is recorded, and her realm attacks. An attacker outcome
            // therefore plays victory for her, a defender outcome plays defeat, and an empty
            // outcome plays peace.
            Cues.warEnded(st, won);
            assertEquals(List.of("draroza:music.victory"), heard());
            won.outcome = "defender";
            Cues.warEnded(st, won);
            assertEquals(List.of("draroza:music.defeat"), heard());
            won.outcome = "";
            Cues.warEnded(st, won);
            assertEquals(List.of("draroza:music.peace"), heard());
        }
    }

    @Test
    void foundingARealmPlaysItsCue() {
        try (Started s = Started.client("alice")) {
            s.found("alice", "Avalon", "Camelot");
            // told("alice hears") reports the cue the server sent to her, while heard() reports
            // what her client was asked to play.
            assertEquals("draroza:sfx.founded", s.told("alice hears"));
            assertEquals(List.of("draroza:sfx.founded"), heard());
        }
    }

    /** A war, already over so no war clock acts on it, of alice's realm (attacking) on an empty one. */
    private static War war(Started s, String outcome) {
        RealmState st = RealmState.get(s.host().server());
        UUID alice = s.host().login("alice").m_20148_();
        Realm a = new Realm("north");
        a.members.put(alice, new Member(alice, "alice"));
        st.realms.put(a.id, a);
        st.realms.put("south", new Realm("south"));
        War w = new War();
        w.id = "w1";
        w.attackerId = "north";
        w.defenderId = "south";
        w.outcome = outcome;
        // Marked ended, with the outcome given, so only the Cues calls under test act on it.
        w.state = "ended";
        st.wars.put(w.id, w);
        return w;
    }
}
