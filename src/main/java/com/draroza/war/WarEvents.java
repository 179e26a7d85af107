package com.draroza.war;

import com.draroza.claims.AutoClaim;
import com.draroza.claims.RealmClaims;
import com.draroza.core.Chat;
import com.draroza.core.RealmState;
import com.draroza.realm.Bounty;
import com.draroza.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Drives {@link Wars#tick} from the server tick, reminds players of their wars
 *  at login, clears per-player state at logout and scores kills between realms at war. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class WarEvents {
    private WarEvents() {}

    private static int tick = 0;

    // How often one victim's death may count toward a war's score.
    private static final long KILL_COOLDOWN_MS = 10 * 60_000L;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The campaign/muster clocks advance in real time; coarse-tick is plenty.
        if (++tick % 100 != 0) return; // ~once per 5 s
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) Wars.tick(server, System.currentTimeMillis());
    }

    /** Last time each player's death counted, for {@link #KILL_COOLDOWN_MS}. */
    private static final Map<UUID, Long> LAST_SCORED = new HashMap<>();

    /** On login, reminds the player of each war their realm is still in. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        RealmState st = RealmState.get(p.f_8924_);
        String mine = st.playerRealm.get(p.m_20148_());
        if (mine == null) return;
        long now = System.currentTimeMillis();
        for (War w : st.wars.values()) {
            int side = Wars.sideOf(w, mine);
            // sideOf gives 0 for a realm not in this war, and ended wars are not mentioned at
            // login.
            if (side == 0 || "ended".equals(w.state)) continue;
            String foeId = side > 0 ? w.defenderId : w.attackerId;
            Realm foe = st.realm(foeId);
            // If a clock has already run out, the negative time left shows as 0m.
            String when = w.isMuster()
                    ? "§emustering§7 — the fighting begins in §f" + span(w.musterEndMs - now)
                    : "§cthe campaign is on§7 — §f" + span(w.campaignEndMs - now) + "§7 left to fight it";
            p.m_213846_(Chat.row("§c⚔ At war with §f"
                            + (foe != null ? foe.displayName : foeId) + "§7: " + when + ".",
                    Chat.button("info", "/realm war info",
                            "The war's goal, score and clock", ChatFormatting.GOLD)));
        }
    }

    private static String span(long ms) {
        // The result is whole minutes, rounded down and clamped at 0: 125 minutes reads "2h 5m",
        // and 59 seconds reads "0m".
        long m = Math.max(0, ms) / 60_000L;
        return m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
    }

    /** Drops the player's war-objective and auto-claim state on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            WarObjectives.forget(p.m_20148_());
            AutoClaim.forget(p.m_20148_());
        }
    }

    /** A kill scores only between realms at war, on either realm's ground, paced per victim. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        if (killer == victim) return;
        RealmState st = RealmState.get(victim.m_20194_());
        // The bounty is blood price whatever the ground: someone earned the gold.
        Bounty.collect(st, killer, victim);
        String kr = st.playerRealm.get(killer.m_20148_());
        String vr = st.playerRealm.get(victim.m_20148_());
        if (kr == null || vr == null || kr.equals(vr)) return;
        if (Wars.activeBetween(st, kr, vr) == null) return;
        String dim = victim.m_9236_().m_46472_().m_135782_().toString();
        // The victim's chunk decides the ground, found the same way as for siege notices.
        // Unclaimed land has no owner and scores nothing.
        Realm ground = RealmClaims.owner(st, dim,
                victim.m_20183_().m_123341_() >> 4, victim.m_20183_().m_123343_() >> 4);
        if (ground == null || !(ground.id.equals(kr) || ground.id.equals(vr))) return; // neither realm's land
        long now = System.currentTimeMillis();
        Long last = LAST_SCORED.get(victim.m_20148_());
        // The stamp is written only when a kill scores, so kills rejected above do not start the
        // cooldown.
        if (last != null && now - last < KILL_COOLDOWN_MS) return;
        LAST_SCORED.put(victim.m_20148_(), now);
        Wars.addKillScore(st, kr, vr);
    }
}
