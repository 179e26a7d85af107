package com.draroza.realm;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps Minecraft scoreboard teams mirroring the realm model: one team per realm
 * (named {@code ws_<realmId>}) holding its members, with recruits following their
 * owner's realm team.
 *
 * Runs on the server tick, throttled and version-gated so it does little when
 * realms are quiet, and periodically re-stamps everything in case the scoreboard
 * was changed elsewhere.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RealmTeams {

    private static final String PREFIX = "ws_";

    private RealmTeams() {}

    private static int tick = 0;
    /**
     * -1 never equals a real state version, so the next throttled pass after a reset always runs a
     * full sync.
     */
    private static int lastVersion = -1;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        lastVersion = -1; // a (re)logging player triggers a pass
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks per second, 100 ticks is about 5 seconds.
        if (++tick % 100 != 0) return; // every ~5s
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        // Recruits are re-teamed on every throttled pass, even when the realm state is unchanged.
        syncRecruits(server, st);
        // 1200 ticks is about one minute, so every 12th pass re-stamps all teams even with an
        // unchanged version.
        boolean heal = (tick % 1200 == 0); // slow full re-stamp
        if (!heal && st.version == lastVersion) return;
        lastVersion = st.version;
        sync(server, st);
    }

    /** Re-team every loaded recruit. */
    private static void syncRecruits(MinecraftServer server, RealmState st) {
        Scoreboard board = server.m_129896_();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof AbstractRecruitEntity rec) teamRecruit(st, board, rec);
            }
        }
    }

    /** Re-stamp every realm team (members + display name/colour) and drop orphans. */
    public static void sync(MinecraftServer server, RealmState st) {
        Scoreboard board = server.m_129896_();
        Set<String> wanted = new HashSet<>();

        for (Realm r : st.realms.values()) {
            String teamName = teamName(r.id);
            wanted.add(teamName);
            PlayerTeam team = board.m_83489_(teamName);
            // A team that cannot be created is skipped for this pass. It still counts as wanted,
            // so no existing team is removed.
            if (team == null) {
                try { team = board.m_83492_(teamName); }
                catch (Throwable t) {
                    Draroza.LOGGER.warn("[Draroza] could not create team {}: {}", teamName, t.toString());
                    continue;
                }
            }
            team.m_83353_(Component.m_237113_(r.displayName));
            team.m_83351_(nearest(r.color));
            // Friendly fire is turned off and invisible teammates stay visible.
            team.m_83355_(false); team.m_83362_(true);

            // Add each member by player name (the stored name for offline players).
            for (UUID u : r.members.keySet()) {
                String name = nameOf(server, st, u, r);
                if (name == null) continue;
                PlayerTeam cur = board.m_83500_(name);
                // Joining a new team takes the player off any previous team, including another
                // realm's.
                if (cur != team) board.m_6546_(name, team);
            }
            // Drop entries no longer recognized as members of this realm; UUID-shaped
            // entries (recruits) are kept.
            for (String entry : new ArrayList<>(team.m_6809_())) {
                if (!isMemberName(server, st, r, entry)) board.m_6519_(entry, team);
            }
        }

        // Remove ws_ teams whose realm is gone.
        for (PlayerTeam t : new ArrayList<>(board.m_83491_())) {
            String n = t.m_5758_();
            // Only teams with the ws_ prefix are ever removed. Other teams on the scoreboard are
            // left alone.
            if (n.startsWith(PREFIX) && !wanted.contains(n)) board.m_83475_(t);
        }

        // Recruits follow their owner's realm team.
        syncRecruits(server, st);
    }

    /**
     * Team one recruit after its owner's realm team. Recruits tagged "wsCamp" are skipped.
     * A recruit without an owner in a realm only leaves its team if that is a ws_ team.
     */
    private static void teamRecruit(RealmState st, Scoreboard board, AbstractRecruitEntity rec) {
        if (rec.getPersistentData().m_128441_(com.draroza.camps.Camps.TAG_CAMP)) return; // camp-owned: untouched
        // An entity's scoreboard entry is its UUID string, which is why UUID-shaped entries in
        // realm teams are kept as recruits.
        String entry = rec.m_6302_();
        UUID owner = rec.getOwnerUUID();
        String realmId = owner == null ? null : st.playerRealm.get(owner);
        // If the owner's realm has no team yet, want is null and the recruit stays where it is
        // until a later pass.
        PlayerTeam want = realmId == null ? null : board.m_83489_(teamName(realmId));
        PlayerTeam cur = board.m_83500_(entry);
        if (cur == want) return;
        if (want != null) { board.m_6546_(entry, want); return; }
        // Only un-team when the recruit sits on a ws_ team.
        if (realmId == null && cur != null && cur.m_5758_().startsWith(PREFIX)) board.m_6519_(entry, cur);
    }

    /** A recruit joining a server level is teamed immediately. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored. The scoreboard is only changed on the server.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity rec)) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        teamRecruit(RealmState.get(server), server.m_129896_(), rec);
    }

    /** {@code ws_<id>}, clamped to 32 chars (hash-suffixed when longer). */
    private static String teamName(String realmId) {
        String n = PREFIX + realmId;
        if (n.length() <= 32) return n;
        // Example: a 40-char id gives a 43-char name, so it is cut to 24 chars and an 8-hex-digit
        // hash is appended. Different long ids may share a hash.
        String tail = Integer.toHexString(realmId.hashCode());
        return n.substring(0, 32 - tail.length()) + tail;
    }

    /** Resolve a member's current player name for team entry, or null if no name is known. */
    private static String nameOf(MinecraftServer server, RealmState st, UUID u, Realm r) {
        ServerPlayer sp = server.m_6846_().m_11259_(u);
        if (sp != null) return sp.m_36316_().getName();
        Member m = r.members.get(u);
        // Members without a stored name get no team entry while offline.
        return (m == null || m.name == null || m.name.isEmpty()) ? null : m.name;
    }

    /** Is this team entry (a UUID string or a player name) a member of this realm? */
    private static boolean isMemberName(MinecraftServer server, RealmState st, Realm r, String entry) {
        // UUID-shaped entry: always kept.
        if (entry.length() == 36 && entry.indexOf('-') == 8) return true; // assume ours
        // name entry: match an online member's name, or a member's stored name.
        for (UUID u : r.members.keySet()) {
            ServerPlayer sp = server.m_6846_().m_11259_(u);
            if (sp != null && entry.equalsIgnoreCase(sp.m_36316_().getName())) return true;
        }
        // A null stored name simply fails to match.
        for (Member m : r.members.values()) if (entry.equalsIgnoreCase(m.name)) return true;
        return false;
    }

    /** Map a #RRGGBB hex to the nearest vanilla ChatFormatting colour by RGB distance. */
    private static ChatFormatting nearest(String hex) {
        int rgb;
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            rgb = Integer.parseInt(h, 16) & 0xFFFFFF;
        } catch (Exception e) { return ChatFormatting.WHITE; }
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        ChatFormatting best = ChatFormatting.WHITE;
        long bestDist = Long.MAX_VALUE;
        for (ChatFormatting f : ChatFormatting.values()) {
            if (!f.m_126664_() || f.m_126665_() == null) continue; // colour formats only
            int c = f.m_126665_();
            // Example: "#b33a3a" is (179,58,58). Dark red (170,0,0) scores 81+3364+3364=6809,
            // which beats red (255,85,85) at 7234.
            long d = sq(r - ((c >> 16) & 0xFF)) + sq(g - ((c >> 8) & 0xFF)) + sq(b - (c & 0xFF));
            // Strict less-than means ties keep the earlier colour in enum order.
            if (d < bestDist) { bestDist = d; best = f; }
        }
        return best;
    }

    private static long sq(int v) { return (long) v * v; }
}
