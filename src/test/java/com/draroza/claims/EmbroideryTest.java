/*
 * Founds Britannia in the wilderness, gives bob a flag standard and places an embroidery table.
 * Designs are typed into the table's screen, and the FlagId tag of the standard he holds is read
 * after each one. The stack is fetched once, so the check relies on the table writing into that
 * same held stack.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.realm.FlagPaintings;
import com.draroza.realm.Realms;

import net.minecraft.world.item.ItemStack;

/** Betsy Ross's embroidery table, used from the start: its screen's design goes through the guard's mixins. */
class EmbroideryTest {

    @Test
    void aRealmsFlagIsNotEmbroideredAtTheTableButAPlainDesignIs() {
        try (Started s = Started.client("bob")) {
            s.run("bob at 3000 64 -12000").found("bob", "Britannia", "Londinium")
                    .run("bob give betsyross:flag_standard", "bob place betsyross:embroidery_table 3001 64 -12000");
            // The realm's own flag id, built from its realm id, is the design typed first.
            String flag = FlagPaintings.id(Realms.byName(RealmState.get(s.host().server()), "Britannia").id).toString();
            ItemStack standard = s.host().player("bob").m_21205_();
            s.told("bob");
            s.run("bob use 3001 64 -12000", "bob type " + flag, "bob key enter");
            assertTrue(s.told("bob").endsWith("A realm's flag is sewn on with /realm flag fly, by its own members."));
            // After the refusal FlagId is still the empty string.
            assertEquals("", standard.m_41784_().m_128461_("FlagId"));

            s.run("bob use 3001 64 -12000", "bob type betsyross:red_cross", "bob key enter");
            // A plain design is written into the same held stack.
            assertEquals("betsyross:red_cross", standard.m_41784_().m_128461_("FlagId"));
        }
    }
}
