/*
 * Plays out Avalon's war on Britannia through scripted commands on a started server and checks the
 * rally banner's rules from what each player is told. The banner is refused far from Britannia and
 * accepted near it. Carol's /rally after each death is refused in combat and with a foe at the
 * banner, then succeeds once. After bob breaks the banner, no banner is offered.
 */
package com.draroza.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;

import net.minecraft.server.level.ServerPlayer;

/** Avalon's rally banner in its war on Britannia: raised near the foe, rallied to after a death, razed. */
class RallyTest {

    @Test
    void theFallenRallyToTheBannerUntilTheFoeRazesIt() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").run(
                    "carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Avalon");
            s.run("bob at 200 64 -12000").found("bob", "Britannia", "Londinium");
            // Zero protection and muster with a 1 ms proof let the war go live on one tick 100; a
            // 1000 ms combat tag is short enough for the later wait 2 to clear.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
            DrarozaConfig.COMBAT_TAG_MS = 1000;
            // -900 lies about 1100 blocks from bob's founding point at x 200, far past the 12
            // chunks (192 blocks) the refusal names.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "alice at -900 64 -12000", "alice place minecraft:red_banner -900 65 -12000");
            assertTrue(s.told("alice").endsWith("(Too far from Britannia to rally here — a rally banner must stand "
                    + "within 12 chunks of their land.)"));
            s.run("alice at 100 64 -11990", "alice place minecraft:red_banner 100 65 -11990");
            assertTrue(s.told("carol").endsWith("⚑ alice has raised a rally banner at 100, 65, -11990. "
                    + "The fallen may rally to it."));

            // Two hits of 20 kill carol, so her /rally comes inside the respawn window while the
            // combat tag from those hits still holds.
            s.run("bob at 10 64 -12000", "bob hit carol 20", "bob hit carol 20", "carol /rally");
            String told = s.told("carol");
            assertTrue(told.contains("⚑ Your realm's rally banner stands. [Rally to it]\n"), told);
            assertTrue(told.endsWith("Not while you are in combat."), told);
            // Bob now stands 5 blocks from the banner at 100, -11990.
            s.run("bob at 100 64 -11995", "wait 2", "carol /rally");
            assertTrue(s.told("carol").endsWith("The enemy is at the rally banner — you cannot rally into them."));
            s.run("bob at 200 64 -12000", "carol /rally", "carol /rally");
            assertTrue(s.told("carol").endsWith("⚑ You rally to the banner.\n"
                    + "You may only rally in the first 60 seconds after you respawn."));
            ServerPlayer carol = s.host().player("carol");
            // 100.5 and -11989.5 are the centres of the banner's block at x 100, z -11990.
            assertEquals(100.5, carol.m_20185_());
            assertEquals(-11989.5, carol.m_20189_());

            s.run("bob at 100 64 -11995", "bob break 100 65 -11990");
            assertTrue(s.told("alice").contains("⚑ Britannia has razed Avalon's rally banner."));
            s.run("bob hit carol 20", "bob hit carol 20", "wait 2", "carol /rally");
            told = s.told("carol");
            assertTrue(!told.contains("rally banner stands") && told.endsWith("Your realm has no rally banner standing."), told);
        }
    }
}
