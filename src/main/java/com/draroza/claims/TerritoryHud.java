package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.realm.Capital;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;
import com.draroza.war.Wars;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Names the land a player stands on. A player is only told when their reading (realm, seat or unguarded march)
 * changes, so crossing a border announces it and wandering inside one does not. Delivered on the action bar.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class TerritoryHud {

    /** How often, in ticks, the online players are re-read against their chunk. */
    private static final int POLL_TICKS = 5;
    /** How long before the same visitor is reported again for the same town. */
    private static final long WATCH_REPEAT_MS = 5 * 60 * 1000L;

    /** The last reading each player was told, keyed by uuid; the empty string means wilderness. */
    private static final Map<UUID, String> LAST = new HashMap<>();

    /** When a steward last heard of which visitor: {@code visitorUuid|settlementId} -> ms. */
    private static final Map<String, Long> WATCHED = new HashMap<>();

    /** A seat at the player's chunk: its key, a title for the bar, and the settlement for watching. */
    private record Seat(String id, String name, Settlement town) {}

    private TerritoryHud() {}

    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % POLL_TICKS != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_().m_11314_().isEmpty()) return;
        RealmState st = RealmState.get(server);
        long now = System.currentTimeMillis();
        // POLL_TICKS * 240 is 1200 ticks, about a minute at 20 ticks per second. Entries older
        // than 300000 ms are dropped.
        if (tick % (POLL_TICKS * 240) == 0) WATCHED.values().removeIf(t -> now - t >= WATCH_REPEAT_MS); // swept, so the map cannot grow without bound
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue; // spectators are not told
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            int cx = p.m_20183_().m_123341_() >> 4;
            int cz = p.m_20183_().m_123343_() >> 4;
            Realm owner = RealmClaims.owner(st, dim, cx, cz);
            Seat seat = owner == null ? null : seatAt(owner, dim, cx, cz);
            // The reading carries the seat's id (or "~" for unguarded marches), so moving between seats of one realm is announced too.
            boolean marches = owner != null && seat == null && Marches.unruled(owner, dim, cx, cz);
            // Keys look like "" for wilderness, "id|capital" or "id|settlementId" for seats,
            // "id|~" for marches and "id|" for other claimed land.
            String key = owner == null ? "" : owner.id + "|" + (seat != null ? seat.id() : (marches ? "~" : ""));
            String before = LAST.put(p.m_20148_(), key);
            // The first reading after login is announced only when it is claimed land.
            if (key.equals(before) || (before == null && owner == null)) continue; // nothing new, or still wilderness
            p.m_5661_(Component.m_237113_(line(st, p, owner, seat, marches)), true);
            // A watched town is reported only when the reading changes, so lingering inside it
            // sends nothing more.
            if (seat != null && seat.town() != null && seat.town().watch)
                watch(server, st, seat.town(), p, now);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the reading makes the next login announce the land afresh. WATCHED is left
        // alone and expires on its own sweep.
        LAST.remove(event.getEntity().m_20148_());
    }

    /**
     * Which seat of the realm covers this chunk: the capital's fief is checked first, then each settlement's.
     * Returns null if none does.
     */
    private static Seat seatAt(Realm r, String dim, int cx, int cz) {
        Capital c = r.capital;
        // The capital is checked first, so it wins where its fief overlaps a settlement's.
        if (Fiefs.holdsFief(c) && Fiefs.covers(c.dimension, c.chunkX, c.chunkZ, c.tier, dim, cx, cz))
            return new Seat("capital", c.name != null && !c.name.isEmpty() ? c.name : "the capital", null);
        for (Settlement s : r.settlements)
            if (Fiefs.holdsFief(s) && Fiefs.covers(s.dimension, s.chunkX, s.chunkZ, s.tier, dim, cx, cz))
                return new Seat(s.id, s.name, s);
        return null;
    }

    private static String line(RealmState st, ServerPlayer p, Realm owner, Seat seat, boolean marches) {
        if (owner == null) return "§2~ Wilderness §8— free ground";
        String name = owner.displayName != null && !owner.displayName.isEmpty() ? owner.displayName : owner.id;
        String place = seat != null ? " §7· §f" + seat.name() : (marches ? " §7· §8unguarded" : "");
        String mine = st.playerRealm.get(p.m_20148_());
        // Order matters: own realm first, then war, which outranks liege, vassal and alliance.
        if (owner.id.equals(mine)) return "§a⌂ " + name + place;                    // your own
        if (mine != null && Wars.activeBetween(st, mine, owner.id) != null)
            return "§c⚔ " + name + place + " §8— §cenemy ground, at war";
        // Trusted realms are told they may build.
        String build = (mine != null && owner.trusted.contains(mine)) ? "§7, you may build" : "";
        Realm me = mine == null ? null : st.realm(mine);
        if (me != null && owner.id.equals(me.liege)) return "§b♛ " + name + place + " §8— §byour liege" + build;  // above you
        if (mine != null && mine.equals(owner.liege)) return "§b⚜ " + name + place + " §8— §byour vassal" + build; // below you
        // An alliance counts if either realm lists the other.
        if (mine != null && (owner.allies.contains(mine) || (me != null && me.allies.contains(owner.id))))
            return "§b⚑ " + name + place + " §8— §ballied" + build;
        if (!build.isEmpty()) return "§e⚑ " + name + place + " §8— §eforeign" + build;
        return "§e⚑ " + name + place + " §8— §eforeign soil";
    }

    /**
     * Tells an online steward in chat when a visitor enters their watched settlement, at most once per visitor
     * and town within {@link #WATCH_REPEAT_MS}. The steward themselves and creative players are not reported,
     * and nothing is sent if the steward's realm no longer holds the town.
     */
    private static void watch(MinecraftServer server, RealmState st, Settlement town, ServerPlayer visitor, long now) {
        // Towns with no governor are never watched, and a steward is not reported to themselves.
        if (town.governorUuid == null || town.governorUuid.equals(visitor.m_20148_())) return;
        if (visitor.m_7500_()) return; // creative visitors are not reported
        ServerPlayer steward = server.m_6846_().m_11259_(town.governorUuid);
        if (steward == null) return;   // steward offline
        Realm holder = st.realmOf(steward.m_20148_());
        // A steward whose realm has lost the town hears nothing.
        if (holder == null || !holder.settlements.contains(town)) return; // the steward's realm no longer holds it
        String k = visitor.m_20148_() + "|" + town.id;
        Long last = WATCHED.get(k);
        if (last != null && now - last < WATCH_REPEAT_MS) return;
        // The time is recorded before sending, so the next report waits a full WATCH_REPEAT_MS.
        WATCHED.put(k, now);
        Realm theirs = st.realmOf(visitor.m_20148_());
        String from = theirs == null ? "§8no realm" : "§f" + (theirs.displayName != null && !theirs.displayName.isEmpty() ? theirs.displayName : theirs.id);
        steward.m_213846_(Component.m_237113_("§6⚑ Watch: §f" + visitor.m_36316_().getName()
                + " §7(" + from + "§7) has entered §e" + town.name + "§7."));
    }
}
