/*
 * Checks that realm state written before a restart is read back: a founded realm, the victor named
 * on a humbled realm, and a bounty on a player. It also checks the news a union posts on the Forge
 * event bus, and that an absorbed capital is kept as a town along with the blocks placed in it.
 * Timers that would hold a war back are pushed past by setting fields on the stored objects
 * directly rather than by waiting them out.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.News;
import com.draroza.core.RealmState;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;

class RealmPersistenceTest {

    @Test
    void aFoundedRealmIsListedAfterARestart() {
        try (Started s = Started.server()) {
            s.found("alice", "Avalon", "Camelot");
            String founded = s.told("alice");
            assertTrue(founded.contains("You found Avalon"), founded);
            s.restart().run("bob /realm list");
            String told = s.told("bob");
            assertTrue(told.contains("Realms (1)"), told);
            assertTrue(told.contains("Avalon"), told);
        }
    }

    @Test
    void aRealmHumbledInWarStillNamesItsVictorAfterARestart() {
        try (Started s = Started.avalonAndBritannia()) {
            // The peace that shields a new realm lasts days; Britannia is made old enough here.
            RealmState st = RealmState.get(s.host().server());
            // A foundedAtMs of 1 places Britannia's founding long ago, past any new-realm peace.
            Realms.byName(st, "Britannia").foundedAtMs = 1L;
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia humiliate");
            // So is the muster: it is let run out, and the war clock turns it into a campaign.
            st.wars.values().forEach(w -> w.musterEndMs = 0L);
            // Surrender is sent twice, and the reply checked is the one saying the realm
            // surrendered.
            s.run("tick 100", "bob /realm surrender", "bob /realm surrender");
            String surrendered = s.told("bob");
            assertTrue(surrendered.contains("Your realm has surrendered."), surrendered);

            s.restart().run("carol /realm info Britannia");
            String info = s.told("carol");
            // The victor is named by its realm id, in lower case.
            assertTrue(info.contains("Humbled by avalon"), info);
        }
    }

    @Test
    void aUnionsNewsNamesBothRealmsItJoins() {
        try (Started s = Started.avalonAndBritannia()) {
            List<String> news = new ArrayList<>();
            // Every History event posted during the union is collected; exactly one, naming
            // Britannia first, is expected.
            MinecraftForge.EVENT_BUS.addListener((News.History h) -> news.add(h.text));
            s.run("alice /realm unite offer Britannia Albion", "bob /realm unite accept avalon");
            assertEquals(List.of("**Britannia** and **Avalon** are now one realm: **Albion**."), news);
        }
    }

    @Test
    void theAbsorbedCapitalStandsOnAsATownWithItsBlocks() {
        try (Started s = Started.avalonAndBritannia()) {
            // Bob lays three blocks in Londinium.
            BlockPos at = s.host().player("bob").m_20183_();
            // Three stones go one, two and three blocks along the first coordinate from bob's
            // position in Londinium.
            for (int dx = 1; dx <= 3; dx++) {
                s.run("bob place minecraft:stone " + (at.m_123341_() + dx) + " " + at.m_123342_() + " " + at.m_123343_());
            }
            s.run("alice /realm unite offer Britannia Albion", "bob /realm unite accept avalon");
            s.told("alice");
            s.run("alice /realm town list");
            String told = s.told("alice");
            // The absorbed capital shows as a hamlet with a count of 3 for those blocks.
            assertTrue(told.contains("Londinium (hamlet) — 3/"), told);
        }
    }

    @Test
    void theBountyBoardStillNamesAnAbsentHeadAfterARestart() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 100 64 -12000", "alice give lithiccoins:coin/bust/gold 1", "alice /realm bounty declare bob 1");
            // Only carol reads the board after the restart, and bob's name still appears with his
            // 1 gold.
            s.restart().run("carol /realm bounty list");
            String board = s.told("carol");
            assertTrue(board.contains("bob — 1 gold"), board);
        }
    }
}
