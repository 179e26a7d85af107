package com.draroza.claims;

import com.draroza.core.PlayerData;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.diplomacy.HomageRitual;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * On another realm's claim a survival player is switched to adventure mode,
 * so they may look but not build or dig. Leaving the claim switches them back
 * to survival, but only if this class forced the change; logging out or in
 * undoes it too.
 *
 * <p>Foreign land that no seat guards can be marched onto: staying there long
 * enough opens it to the player, and the owning realm's members are told.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Foreigners {

    private Foreigners() {}

    private static final int POLL_TICKS = 10;  // half a second
    private static final String TAG_FORCED = "wsAdvForced";

    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        // The counter only grows, so polls fall on every tenth server tick.
        if (++tick % POLL_TICKS != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (server.m_6846_().m_11314_().isEmpty()) return;

        var st = RealmState.get(server);
        long now = System.currentTimeMillis();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_7500_() || p.m_5833_()) continue;   // creative and spectator keep their modes
            // Marches are sampled before the restriction test, so a march that opens in this poll
            // lifts the restriction in the same poll.
            sampleMarches(st, p, now);
            boolean restrict = restrictedAt(st, p);
            boolean forced = PlayerData.getBoolean(p, TAG_FORCED);
            // Only survival players are switched. The flag keeps the message from repeating, and a
            // player already in adventure for another reason is never marked.
            if (restrict && !forced && p.f_8941_.m_9290_() == GameType.SURVIVAL) {
                p.m_143403_(GameType.ADVENTURE);
                PlayerData.putBoolean(p, TAG_FORCED, true);
                p.m_213846_(Component.m_237113_(
                    "§e⚔ Foreign soil — you may look, but not build or dig here. "
                    + "Leave the claim to build again."));
            } else if (!restrict && forced) {
                p.m_143403_(GameType.SURVIVAL);
                PlayerData.putBoolean(p, TAG_FORCED, false);
                p.m_213846_(Component.m_237113_("§7You are on free ground again — build away."));
            }
        }
    }

    /** Should {@code p} be kept from building where they stand? */
    private static boolean restrictedAt(RealmState st, ServerPlayer p) {
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        var owner = RealmClaims.owner(st, dim,
                p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4);
        if (owner == null) return false;
        String mine = st.playerRealm.get(p.m_20148_());
        if (mine != null && mine.equals(owner.id)) return false;       // home
        if (mine != null && owner.trusted.contains(mine)) return false; // a friend
        // At war with the owner at this chunk: free to build, as with home and trusted land.
        if (mine != null && Wars.openAt(st, mine, owner, dim,
                p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4) != null) return false;
        // An open march onto unguarded land lets this player break blocks here.
        long now = System.currentTimeMillis();
        // Both checks are needed: an open march on this realm, and land that is still unguarded.
        if (Marches.open(p.m_20148_(), owner.id, now)
                && Marches.raidable(owner, dim,
                    p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4, now)) return false;
        return true;
    }

    /** A player on a foreign, unguarded chunk is marching onto it; the player
     *  and the owning realm's members are told when the march starts and when
     *  it opens the land. Anywhere else the march ends. */
    private static void sampleMarches(RealmState st, ServerPlayer p, long now) {
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
        var owner = RealmClaims.owner(st, dim, cx, cz);
        String mine = st.playerRealm.get(p.m_20148_());
        // Unlike restrictedAt, war is not considered here, so a player at war still marches.
        boolean foreign = owner != null
                && (mine == null || !mine.equals(owner.id))
                && (mine == null || !owner.trusted.contains(mine));
        // Any chunk that is not foreign, or is guarded, ends the march.
        if (!foreign || !Marches.raidable(owner, dim, cx, cz, now)) {
            Marches.leave(p.m_20148_(), now);
            return;
        }
        Marches.Verdict v = Marches.observe(p.m_20148_(), owner.id, now);
        if (v == Marches.Verdict.STARTED) {
            p.m_213846_(Component.m_237113_(
                "§6You stand on unguarded land of §e" + owner.displayName
                + "§6 — no stewarded town covers it. Stay §f"
                + DrarozaConfig.MARCH_DWELL_MS / 1000L + "s§6 and you may break blocks here."));
            alertOwner(owner, "§c⚑ A stranger is on your unguarded land near "
                + "§f" + (cx * 16) + ", " + (cz * 16) + "§c.");
        } else if (v == Marches.Verdict.JUST_OPENED) {
            p.m_213846_(Component.m_237113_(
                "§6The unguarded land of §e" + owner.displayName
                + "§6 is open to you: you may break blocks here."));
            alertOwner(owner, "§c⚑ A stranger may now break blocks on your unguarded land "
                + "near §f" + (cx * 16) + ", " + (cz * 16) + "§c.");
        }
    }

    /** Warn the realm's members who are online. */
    private static void alertOwner(Realm owner, String msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Component c = Component.m_237113_(msg);
        for (UUID m : owner.members.keySet()) {
            ServerPlayer sp = server.m_6846_().m_11259_(m);
            if (sp != null) sp.m_213846_(c);
        }
    }

    /** Forget the player's homage and march, and undo a forced mode. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent ev) {
        // Runs for any player entity, before the ServerPlayer check.
        HomageRitual.forget(ev.getEntity().m_20148_());
        if (!(ev.getEntity() instanceof ServerPlayer p)) return;
        Marches.forget(p.m_20148_());
        if (!PlayerData.getBoolean(p, TAG_FORCED)) return;
        // Do not leave a player stuck in a mode the server chose.
        PlayerData.putBoolean(p, TAG_FORCED, false);
        p.m_143403_(GameType.SURVIVAL);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent ev) {
        if (!(ev.getEntity() instanceof ServerPlayer p)) return;
        // Creative and spectator players keep both their mode and the flag; everyone else with the
        // flag is put back in survival.
        if (PlayerData.getBoolean(p, TAG_FORCED) && !p.m_7500_() && !p.m_5833_()) {
            PlayerData.putBoolean(p, TAG_FORCED, false);
            p.m_143403_(GameType.SURVIVAL);
        }
    }
}
