package com.draroza.camps;

import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.draroza.Draroza;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * The link between a camp and Recruits.
 *
 * A camp is registered in two ways. As a scoreboard team it carries a name, a colour (dark red when
 * hostile, grey otherwise) and friendly fire switched off. As a diplomacy entry it is what makes the men
 * fight: "ws_" + realm id is set ENEMY to the camp's team for every outstanding grudge.
 *
 * Every touch of Recruits' internals sits in a throwable guard that only downgrades to a no-op.
 */
public final class CampTeams {
    private CampTeams() {}

    /**
     * Finds or creates the team, then rewrites its display name, colour and friendly fire on every
     * call, so a camp turning hostile shows dark red at the next ensure. Returns null on any
     * failure, and callers treat that as "do nothing".
     */
    public static PlayerTeam ensure(MinecraftServer server, Camp c) {
        try {
            Scoreboard board = server.m_129896_();
            PlayerTeam t = board.m_83489_(c.teamName());
            if (t == null) t = board.m_83492_(c.teamName());
            t.m_83353_(Component.m_237113_(c.name));
            t.m_83351_(c.hostile() ? ChatFormatting.DARK_RED : ChatFormatting.GRAY);
            t.m_83355_(false);
            t.m_83362_(true);
            return t;
        } catch (Throwable e) {
            Draroza.LOGGER.warn("[Draroza] camp team {} refused: {}", c.teamName(), e.toString());
            return null;
        }
    }

    public static void join(MinecraftServer server, Camp c, Entity member) {
        PlayerTeam t = ensure(server, c);
        // A team that could not be made means the member is left teamless rather than erroring.
        if (t == null) return;
        try {
            server.m_129896_().m_6546_(member.m_6302_(), t);
        } catch (Throwable e) {
            Draroza.LOGGER.debug("[Draroza] camp team join failed: {}", e.toString());
        }
    }

    /**
     * The camp has gone. Remove the display team and every diplomacy row that names it, so the rows do
     * not outlive the camp.
     */
    public static void remove(MinecraftServer server, Camp c) {
        try {
            Scoreboard board = server.m_129896_();
            PlayerTeam t = board.m_83489_(c.teamName());
            if (t != null) board.m_83475_(t);
        } catch (Throwable e) {
            Draroza.LOGGER.debug("[Draroza] camp team removal failed: {}", e.toString());
        }
        // Outside the try above, so the diplomacy rows are purged even when the scoreboard removal
        // threw.
        purgeDiplomacy(c);
    }

    /**
     * Bring the diplomacy grid into line with the outstanding grudges: every holding with an unexpired
     * grudge is written ENEMY to the camp. Expiry needs no timer: a grudge that has run out simply stops
     * being written. The first failed write ends the pass.
     */
    public static void applyGrudges(MinecraftServer server, Camp c) {
        if (c.grudges.isEmpty()) return;
        RecruitsDiplomacyManager dm = manager();
        if (dm == null) return;
        ServerLevel overworld = server.m_129783_();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Camp.Grudge> g : c.grudges.entrySet()) {
            // Compared against wall-clock time, so a grudge counts only while untilMs is still in
            // the future.
            if (g.getValue().untilMs <= now) continue; // lapsed, left unwritten
            String realmId = g.getKey();
            try {
                // The "ws_" + realm id key must match the one forgive writes, or forgiveness would
                // land on a different row.
                dm.setRelation("ws_" + realmId, c.teamName(),
                        RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, overworld, false);
            } catch (Throwable e) {
                Draroza.LOGGER.debug("[Draroza] camp grudge write failed: {}", e.toString());
                return;
            }
        }
    }

    /**
     * Forgive one holding early: its relation to the camp is written NEUTRAL rather than deleted.
     */
    public static void forgive(MinecraftServer server, Camp c, String realmId) {
        RecruitsDiplomacyManager dm = manager();
        if (dm == null) return;
        try {
            dm.setRelation("ws_" + realmId, c.teamName(),
                    RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL, server.m_129783_(), false);
        } catch (Throwable e) {
            Draroza.LOGGER.debug("[Draroza] camp forgiveness write failed: {}", e.toString());
        }
    }

    private static void purgeDiplomacy(Camp c) {
        RecruitsDiplomacyManager dm = manager();
        if (dm == null) return;
        try {
            // Rows are keyed by team name. The camp appears both as its own row and as a column in
            // every other row, and both are dropped.
            Map<String, Map<String, RecruitsDiplomacyManager.DiplomacyStatus>> map = dm.diplomacyMap;
            if (map == null) return;
            map.remove(c.teamName());
            for (Map<String, RecruitsDiplomacyManager.DiplomacyStatus> row : map.values()) row.remove(c.teamName());
        } catch (Throwable e) {
            Draroza.LOGGER.debug("[Draroza] camp diplomacy purge failed: {}", e.toString());
        }
    }

    /**
     * Any Throwable here, including Recruits failing to load, yields null, and every caller then
     * returns without touching diplomacy.
     */
    private static RecruitsDiplomacyManager manager() {
        try { return FactionEvents.recruitsDiplomacyManager; } catch (Throwable e) {return null;}
    }
}
