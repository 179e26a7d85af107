package com.draroza.realm;

import com.draroza.core.RealmState;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Epithets — a monarch's reign, when it is notable enough, lends a name to the crown
 * ("the Builder", "the Unlucky").
 *
 * <p>A realm deed is credited to every crown of the realm — in a diarchy, to both.</p>
 */
public final class Epithets {
    private Epithets() {}

    public enum Deed {
        WON, LOST, BROKEN, SEAT, VASSAL, TOWN, FOUNDED, LIBERATED, FEAST
    }

    /** Deed counts for one player (keyed by uuid in {@code RealmState.deeds}). */
    public static final class Deeds {
        /**
         * Counts are indexed by Deed.ordinal() and saved positionally. New deeds must go at the
         * end of the enum, or saved counts shift onto the wrong deed.
         */
        public final int[] n = new int[Deed.values().length];
        /**
         * Persisted, so an epithet already proclaimed is not announced again after a reload.
         */
        public String shown = ""; // the epithet last proclaimed — announce once per climb
        int get(Deed d) {
            return n[d.ordinal()];
        }
    }

    /** name, the deeds it asks for, in priority order (first match wins). */
    private record Rule(Deed deed, int at, String name) {}

    /**
     * Checked in order; the first rule whose count reaches its threshold names the crown. With 5
     * WON and 3 LOST the crown is "the Conqueror"; at 2 WON it would be "the Bold". A single
     * LIBERATED outranks everything.
     */
    private static final Rule[] RULES = {
            new Rule(Deed.LIBERATED, 1, "the Liberator"),
            new Rule(Deed.WON, 5, "the Conqueror"),
            new Rule(Deed.BROKEN, 2, "the Faithless"),
            new Rule(Deed.SEAT, 3, "the Besieger"),
            new Rule(Deed.VASSAL, 3, "the Great"),
            new Rule(Deed.WON, 2, "the Bold"),
            new Rule(Deed.TOWN, 4, "the Builder"),
            new Rule(Deed.FEAST, 3, "the Generous"),
            new Rule(Deed.LOST, 3, "the Unlucky"),
            new Rule(Deed.FOUNDED, 2, "the Restless")
    };

    /** The epithet a player has earned ("" if none yet). */
    public static String of(RealmState st, UUID monarch) {
        if (st == null || monarch == null) return "";
        Deeds d = st.deeds.get(monarch);
        return d == null ? "" : name(d);
    }

    private static String name(Deeds d) {
        for (Rule r : RULES) {
            if (d.get(r.deed) >= r.at) return r.name;
        }
        return "";
    }

    /** A realm deed happened while its crowns were worn — credit each. */
    public static void credit(RealmState st, Realm r, Deed deed) {
        // In a diarchy both crowns receive the same deed.
        if (st == null || r == null) return;
        if (r.monarchUuid != null) credit(st, r, r.monarchUuid, r.monarchName, deed);
        if (r.coMonarchUuid != null) credit(st, r, r.coMonarchUuid, r.coMonarchName, deed);
    }

    public static void credit(RealmState st, Realm r, UUID u, String playerName, Deed deed) {
        if (st == null || u == null) return;
        Deeds d = st.deeds.computeIfAbsent(u, k -> new Deeds());
        d.n[deed.ordinal()]++;
        st.setDirtySoft();
        String now = name(d);
        // A proclamation happens only when the earned epithet changes. Rising from "the Bold" to
        // "the Conqueror" is proclaimed again.
        if (!now.isEmpty() && !now.equals(d.shown)) {
            d.shown = now;
            // With no realm there is no title. The trim drops the leading space when the title is
            // empty.
            String who = (r == null ? "" : Titles.of(st, r, u) + " ") + playerName;
            who = who.trim();
            // When no server is running the broadcast is skipped, but the chronicle entry is still
            // written.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.m_6846_().m_240416_(
                        Component.m_237113_("§6📯 The heralds now call §f" + who + "§6 §e" + now + "§6."), false);
            }
            Chronicle.proclaim(st, Chronicle.RISE, r == null ? null : r.id,
                    who + " is now called " + now + ".");
        }
    }

    // ── persistence ────────────────────────────────────────────────────

    public static ListTag save(Map<UUID, Deeds> deeds) {
        ListTag l = new ListTag();
        for (Map.Entry<UUID, Deeds> e : deeds.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128385_("n", e.getValue().n);
            t.m_128359_("s", e.getValue().shown);
            l.add(t);
        }
        return l;
    }

    public static void load(ListTag l, Map<UUID, Deeds> into) {
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.m_128728_(i);
            Deeds d = new Deeds();
            int[] n = t.m_128465_("n");
            // Copies only the overlapping length. An older save with 7 counts fills the first 7 of
            // 9 slots and leaves the rest at zero; extra saved counts are dropped.
            System.arraycopy(n, 0, d.n, 0, Math.min(n.length, d.n.length));
            d.shown = t.m_128461_("s");
            into.put(t.m_128342_("u"), d);
        }
    }

    /** The saved "deeds" list of compound entries. */
    public static ListTag tagOf(CompoundTag tag) {
        // 10 is the NBT compound tag type, so only compound entries are read.
        return tag.m_128437_("deeds", 10);
    }
}
