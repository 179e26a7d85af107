package com.draroza.network;

import com.draroza.core.RealmState;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Titles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Realm tags: broadcast on login and whenever the marked set changes,
 *  detected by comparing the roster hash every 40 ticks. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RealmTagSync {

    private RealmTagSync() {}

    /**
     * Static, so one counter and one hash serve the whole server.
     */
    private static int tick = 0;
    private static int lastHash = 0;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Fresh roster to the new arrival.
        List<RealmTag> roster = build(sp.f_8924_);
        DrarozaNet.sendTo(sp, new SyncRealmTagsPacket(roster));
        // Recording the hash makes the next 40-tick check see no change, so the same roster is not
        // sent again.
        lastHash = roster.hashCode();
        // …and to everyone else.
        DrarozaNet.sendToAll(new SyncRealmTagsPacket(roster));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // An empty roster hashes to 1 (List.hashCode), not 0. Resetting to 0 therefore makes the
        // next check broadcast, barring a hash that happens to equal 0.
        lastHash = 0;
        // Nothing needed for the leaver; the roster is recomputed on the
        // next tick diff below for everyone else.
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks per second, 40 ticks is about 2 s.
        if (++tick % 40 != 0) return; // ~2s
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        List<RealmTag> roster = build(server);
        int hash = roster.hashCode();
        // Equal hashes count as no change. The list hash depends on order and on every record
        // field, so a changed title, color or symbol also triggers a send.
        if (hash == lastHash) return;
        lastHash = hash;
        DrarozaNet.sendToAll(new SyncRealmTagsPacket(roster));
        // Roster changed → refresh tab list names.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sp.refreshTabListName();
        }
    }

    private static List<RealmTag> build(MinecraftServer server) {
        RealmState state = RealmState.get(server);
        List<RealmTag> out = new ArrayList<>();
        // Order follows the server's player list. Players without a realm are left out.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            Realm realm = state.realmOf(sp.m_20148_());
            if (realm == null) continue;
            out.add(new RealmTag(sp.m_20148_(), realm.displayName,
                    color(realm.color), title(state, realm, sp.m_20148_()), sym(realm, sp.m_20148_())));
        }
        return out;
    }

    /** Rank symbol: monarch, co-monarch or governor, derived live from the
     *  realm; empty for everyone else. */
    private static String sym(Realm realm, UUID who) {
        // Checked in this order, so a monarch who is also a governor shows ♚.
        if (who.equals(realm.monarchUuid)) return "\u265A";   // ♚
        if (who.equals(realm.coMonarchUuid)) return "\u265B"; // ♛
        if (Realms.isGovernor(realm, who)) return "\u2694";    // ⚔
        return "";
    }

    /** Member title for tab list / nameplate. Explicit custom title wins; otherwise
     *  the first role is the display title. */
    private static String title(RealmState state, Realm realm, UUID who) {
        String custom = Titles.of(state, realm, who);
        if (!custom.isEmpty()) return custom;
        Member member = realm.members.get(who);
        if (member != null) {
            // Returns on the first element: the first role in member.roles' iteration order.
            for (String role : member.roles) return cap(role);
        }
        return "";
    }

    private static String cap(String s) {
        if (s == null || s.isEmpty()) return "";
        // Only the first character changes, e.g. "captain" → "Captain".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Hex (with or without #) → packed 0xRRGGBB. */
    private static int color(String hex) {
        try {
            // "#1A2B3C" gives 0x1A2B3C. The mask keeps the low 24 bits: "-1" gives 0xFFFFFF and
            // "1000000" gives 0. Null, empty, non-hex input or values past int range fall back to
            // 0xB33A3A.
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            return Integer.parseInt(h, 16) & 0xFFFFFF;
        } catch (Exception e) {
            return 0xB33A3A;
        }
    }
}
