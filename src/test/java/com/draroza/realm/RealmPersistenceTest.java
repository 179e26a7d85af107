package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

class RealmPersistenceTest {

    private static void found(Started s, String player, String realm, String capital) {
        s.run(player + " give tfc:metal/ingot/copper 4", player + " give minecraft:charcoal 8",
                player + " give tfc:powder/flux 8", player + " give minecraft:leather 4",
                player + " /realm found " + realm + " " + capital);
    }

    @Test
    void aFoundedRealmIsListedAfterARestart() {
        try (Started s = Started.server()) {
            found(s, "alice", "Avalon", "Camelot");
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
        try (Started s = Started.server()) {
            s.run("alice at 0 64 0");
            found(s, "alice", "Avalon", "Camelot");
            s.run("bob at 3000 64 3000");
            found(s, "bob", "Britannia", "Londinium");
            // The peace that shields a new realm lasts days; Britannia is made old enough here.
            RealmState st = RealmState.get(s.host().server());
            Realms.byName(st, "Britannia").foundedAtMs = 1L;
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia humiliate");
            // So is the muster: it is let run out, and the war clock turns it into a campaign.
            st.wars.values().forEach(w -> w.musterEndMs = 0L);
            s.run("tick 100", "bob /realm surrender", "bob /realm surrender");
            String surrendered = s.told("bob");
            assertTrue(surrendered.contains("Your realm has surrendered."), surrendered);

            s.restart().run("carol /realm info Britannia");
            String info = s.told("carol");
            assertTrue(info.contains("Humbled by avalon"), info);
        }
    }
}
