/*
 * Runs a server through the land-charter cycle between two founded realms. While bob stands on
 * Avalon's ground without a charter he is held to adventure mode. Alice's charter puts him in
 * survival, and that trust survives a restart. Untrusting sends him back to adventure, and
 * declaring war on the trusted realm empties Avalon's trusted set. Results are read from alice's
 * messages, bob's game type and the saved realm state.
 */
package com.draroza.diplomacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;

import net.minecraft.world.level.GameType;

/** Land charters: a realm lets another's people build on its ground, and takes it back. */
class TrustTest {

    @Test
    void aCharterLetsForeignersBuildUntilItIsRevokedOrWarIsDeclared() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium");
            // Bob steps to 8, -11990, a few blocks from alice's founding spot and so on Avalon's
            // ground; his game type is read after ten ticks.
            s.run("bob at 8 64 -11990", "tick 10");
            assertEquals(GameType.ADVENTURE, s.host().player("bob").f_8941_.m_9290_());
            s.told("alice");

            // Charter and trust both grant to the same set, so the second command finds Britannia
            // already trusted, as the two-line answer below shows.
            s.run("alice /realm land charter Britannia", "alice /realm trust Britannia", "tick 10");
            assertEquals("Britannia may now build on your land.\nThey are already trusted.", s.told("alice"));
            assertEquals(GameType.SURVIVAL, s.host().player("bob").f_8941_.m_9290_());
            s.restart();
            assertTrue(RealmState.get(s.host().server()).realm("avalon").trusted.contains("britannia"));
            // After the restart both players are placed again, so bob is back on Avalon's ground
            // for the untrust steps.
            s.run("alice at 0 64 -12000", "bob at 8 64 -11990", "tick 10");
            s.told("alice");

            s.run("alice /realm untrust Britannia", "alice /realm untrust Britannia", "tick 10");
            assertEquals("Britannia may no longer build on your land.\nThey were not trusted.", s.told("alice"));
            assertEquals(GameType.ADVENTURE, s.host().player("bob").f_8941_.m_9290_());

            // Zeroing the new-realm protection lets the war be declared at once; alice holds four
            // gold coins when she declares.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            s.run("alice /realm trust Britannia", "alice give lithiccoins:coin/bust/gold 4",
                    "alice /realm war declare Britannia humiliate");
            assertTrue(RealmState.get(s.host().server()).realm("avalon").trusted.isEmpty());
        }
    }
}
