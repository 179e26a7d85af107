package com.draroza.combat;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.diplomacy.Diplomacy;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "draroza")
public final class CombatLog {
    private CombatLog() {
    }

    /** Is this player still "in combat" (tagged and within the tag window)? */
    public static boolean inCombat(ServerPlayer p) {
        Long until = IN_COMBAT.get(p.m_20148_());
        return until != null && System.currentTimeMillis() <= until;
    }

    private static int tick = 0;

    /** Periodic "you are no longer in combat" notice so the player knows they can log out safely.
     *  Runs once a second (every 20 ticks) and only touches players who were actually in combat. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Phase is checked before the increment, so only END phases advance the counter and the
        // sweep runs every 20 server ticks.
        if (event.phase != TickEvent.Phase.END || ++tick % 20 != 0)
            return;
        if (IN_COMBAT.isEmpty())
            return; // fast path — nobody to track
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = IN_COMBAT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // Uses the same <= test as inCombat, so the notice follows within a second of inCombat
            // turning false.
            if (now <= e.getValue())
                continue; // still tagged
            // Removal goes through the iterator so the map is not modified during iteration.
            it.remove(); // window just lapsed — clear and (if online) tell the player they're safe
            // Clearing the warn time makes the next tag show its warning at once.
            LAST_WARN.remove(e.getKey());
            ServerPlayer sp = server.m_6846_().m_11259_(e.getKey());
            if (sp != null)
                sp.m_5661_(Component.m_237113_("§a✔ You are no longer in combat."), true);
        }
    }

    /** uuid → combat-tag expiry (ms since epoch). Cleared on disconnect. */
    private static final Map<UUID, Long> IN_COMBAT = new HashMap<>();
    /** uuid → time of the last live warning, so the actionbar note is re-shown at most once every 3s. */
    private static final Map<UUID, Long> LAST_WARN = new HashMap<>();
    private static final long WARN_COOLDOWN_MS = 3000L;

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim))
            return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || attacker == victim)
            return;
        if (!hostile(victim, attacker))
            return; // combat-tag PvP only

        long now = System.currentTimeMillis();
        // Re-tag in place (extending the rolling window) but only re-WARN at most once every 3s.
        tag(victim, now);
        tag(attacker, now);
    }

    /** True once the server is stopping, so a mass shutdown-logout isn't treated as combat logging. */
    private static volatile boolean shuttingDown = false;

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        shuttingDown = true;
    }

    /** A server started again in the same game (another world opened) punishes combat logging again. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        shuttingDown = false;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p))
            return;
        // Entries are removed before any early return, so every logout clears both maps.
        Long until = IN_COMBAT.remove(p.m_20148_());
        LAST_WARN.remove(p.m_20148_());
        // No penalty on a server shutdown — only punish a real disconnect in a fight.
        if (shuttingDown)
            return;
        // A tag that has lapsed but not yet been swept by the tick counts as a normal logout.
        if (until == null || System.currentTimeMillis() > until)
            return; // a normal logout

        p.m_150109_().m_36071_(); // drops everything at the player's location
        String msg = "§c⚔ §e" + p.m_36316_().getName() + "§c combat-logged and dropped their gear!";
        for (ServerPlayer sp : p.f_8924_.m_6846_().m_11314_())
            sp.m_213846_(Component.m_237113_(msg));
        Draroza.LOGGER.info("[combat-log] {} disconnected in combat; inventory dropped.",
                p.m_36316_().getName());
    }

    private static void tag(ServerPlayer p, long now) {
        // Each hit restarts the window from now rather than adding to it. Example: COMBAT_TAG_MS
        // 15000 with hits at 0 s and 10 s expires at 25 s.
        IN_COMBAT.put(p.m_20148_(), now + DrarozaConfig.COMBAT_TAG_MS);
        Long lastWarn = LAST_WARN.get(p.m_20148_());
        // Example: hits at 0, 2000 and 3000 ms warn at 0 and 3000 only.
        if (lastWarn == null || now - lastWarn >= WARN_COOLDOWN_MS) {
            LAST_WARN.put(p.m_20148_(), now);
            p.m_5661_(Component.m_237113_("§c⚔ In combat — logging out now will drop your gear!"),
                    true);
        }
    }

    /** A player-vs-player hit is combat-tag hostile unless the two share a realm, are allied, or are
     *  liege and vassal without an active war between them. */
    private static boolean hostile(ServerPlayer a, ServerPlayer b) {
        RealmState st = RealmState.get(a.f_8924_);
        Realm ra = st.realmOf(a.m_20148_());
        Realm rb = st.realmOf(b.m_20148_());
        if (ra == null || rb == null) return true;       // a realmless player is fair game
        if (ra.id.equals(rb.id)) return false;           // same realm

        // No friendly fire between allies.
        if (Diplomacy.allied(ra, rb)) return false;

        // Liege ↔ vassal fights only count with an active war between them.
        boolean bound = ra.id.equals(rb.liege) || rb.id.equals(ra.liege);
        if (bound && Wars.activeBetween(st, ra.id, rb.id) == null) return false;

        return true;
    }
}
