/*
 * Each test starts a server through Started, drives players with scripted command lines, and
 * checks chat through told and state through the server or the config directory. The cases cover
 * minting coin, muting in voice chat, and accounts that share a connection. They also cover bans
 * and kicks, and the age file being rewritten from the world's saved age when the server restarts.
 */
package com.draroza.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.trade.Coins;

import net.minecraftforge.fml.loading.FMLPaths;

/** Core jobs from the start: minted coin, the watch on shared connections, bans and kicks, the age kept by the world. */
class CoreStartTest {

    @Test
    void anOperatorMintsCoinIntoHisPurse() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000", "alice op");
            s.told("alice");
            s.run("alice /wsdebug coin 3");
            assertTrue(s.told("alice").contains("Minted 3 gold."));
            // The purse must equal exactly the value of three gold, so the mint may add nothing
            // beyond what was asked.
            assertEquals(Coins.valueOf(3, "gold"), Coins.purse(s.host().player("alice")));
        }
    }

    @Test
    void aMutedPlayerIsNotHeardOverVoiceChatTillTheMuteIsLifted() {
        try (Started s = Started.server("voicechat")) {
            // Bob speaks three times: before the mute, while muted, and after the unmute.
            s.run("alice op", "bob speak", "alice /staff mute bob 30m spam", "bob speak", "alice /staff unmute bob", "bob speak");
            // told for "bob speaks" gives one line per attempt, in order, so the mute shows up as
            // the middle line only.
            assertEquals("heard\ndropped\nheard", s.told("bob speaks"));
        }
    }

    @Test
    void twoAccountsFromOneAddressAreNamedAltsAndKeptFromRivalRealms() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000", "alice op", "bob from 10.0.0.7", "bob at 0 64 -12000");
            s.told("alice");
            // carol connects from the address bob used, and this is what raises the staff notice
            // alice reads.
            s.run("carol from 10.0.0.7");
            assertEquals("[Staff] carol shares a connection with bob -- /staff alts", s.told("alice"));
            s.run("alice /staff alts");
            assertTrue(s.told("alice").startsWith("• bob (no realm), carol (no realm)\n1 group(s)."));

            // Bob founds Avalon and carol moves away, and her chat is drained so that the next
            // read shows only the answer to her own founding attempt.
            s.found("bob", "Avalon", "Camelot").run("carol at 3000 64 -12000").told("carol");
            s.found("carol", "Britannia", "Londinium");
            // Carol's founding is refused because she shares a household with bob, who already
            // holds a realm.
            assertTrue(s.told("carol").contains("One household, one realm"));
        }
    }

    @Test
    void aBannedPlayerIsKeptOutAndAKickedOneLogsOut() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000", "alice op", "bob at 10 64 -12000", "carol at 20 64 -12000");
            // An empty name drains everything told so far, including the login messages.
            s.told("");
            s.run("alice /staff ban bob 1d grief", "bob /realm list");
            String told = s.told("bob disconnected");
            assertTrue(told.startsWith("You are banned from this server until ")
                    && told.endsWith(" grief\nYou are banned from this server. Reason: grief"), told);
            // After the ban, looking bob up by name in the server's player list must find nobody.
            assertNull(s.host().server().m_6846_().m_11255_("bob"));

            s.run("alice /staff kick carol rude");
            assertEquals("You were kicked by staff. rude", s.told("carol disconnected"));
            // Once the ban is lifted, bob can log back in and reach the realm list.
            s.run("alice /staff unban bob", "bob /realm list");
            assertTrue(s.told("bob").contains("Click a name, or type /chooseland"));
        }
    }

    @Test
    void atStartTheWorldsAgeWinsOverAnEditedAgeFile() throws Exception {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000", "alice op", "alice /era iron");
            Path file = FMLPaths.CONFIGDIR.get().resolve("draroza-era.txt");
            // The world is saved at iron while the file is edited to bronze, so after the restart
            // the file must be rewritten back to iron.
            Files.writeString(file, "bronze\n");
            s.restart().run("alice /era");
            String told = s.told("alice");
            assertTrue(told.endsWith("\nThe Iron Age -- The bloomery burns and wrought iron is forged. Steel waits to be discovered."), told);
            assertTrue(Files.readString(file).startsWith("iron\n"));
        }
    }
}
