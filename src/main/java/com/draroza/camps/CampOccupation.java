package com.draroza.camps;

import com.draroza.Draroza;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Occupation: a player who stays inside a camp's walls past OCCUPY_GRACE_MS is
 * marked wanted and turns the camp hostile. Spectators, creative players and dead
 * players are ignored.
 */
public final class CampOccupation {

    private CampOccupation() {}

    /** camp id -> (player -> the time their presence was first seen in that camp). */
    private static final Map<String, Map<UUID, Long>> SINCE = new HashMap<>();
    /** When each player was last told they provoked a camp. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /** How long before the grace runs out a player starts being warned. */
    private static final long UNEASY_MS = 120_000;

    /** Sweep one camp's footprint for players who have stayed too long. */
    public static void sweep(ServerLevel level, CampState cs, Camp c, long now) {
        int wall = wall(c);
        // These clocks live only in memory and restart when the server does.
        Map<UUID, Long> clocks = SINCE.computeIfAbsent(c.id, k -> new HashMap<>());
        // forget players who logged off, changed world or walked out
        clocks.keySet().removeIf(u -> {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(u);
            return p == null || p.m_9236_() != level || !inside(p, c, wall);
        });

        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            if (!inside(p, c, wall)) continue;
            // the clock starts the first time the player is seen inside
            Long since = clocks.putIfAbsent(p.m_20148_(), now);
            if (since == null) continue;
            long left = CampConfig.OCCUPY_GRACE_MS - (now - since);
            if (left > 0) {
                // near the end of the grace, warn at most every 30 seconds
                if (left <= UNEASY_MS && !isWanted(c, p.m_20148_(), now)) {
                    // Warnings throttle through their own map, apart from the provoke message's
                    // TOLD map.
                    Long told = UNEASY.get(p.m_20148_());
                    if (told == null || now - told >= 30_000) {
                        UNEASY.put(p.m_20148_(), now);
                        p.m_5661_(Component.m_237113_(
                            "\u00a7eThe watch at " + c.name + " grows uneasy with you here. "
                            + "\u00a77Leave within \u00a7f" + Math.max(1, (left + 60_000 - 1) / 60_000)
                            + " min\u00a77, or they turn on you."), true);
                    }
                }
                continue;
            }
            provoke(cs, c, p, now);
        }
        // Empty camp maps are dropped so SINCE holds only camps with someone inside.
        if (clocks.isEmpty()) SINCE.remove(c.id);
        prune(c, now);
    }

    /** Is any player inside the camp right now wanted or past the grace window? */
    public static boolean overstayed(ServerLevel level, Camp c, long now) {
        int wall = wall(c);
        // Read without creating, so checking a camp leaves no entry behind.
        Map<UUID, Long> clocks = SINCE.get(c.id);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            if (!inside(p, c, wall)) continue;
            if (isWanted(c, p.m_20148_(), now)) return true;
            Long since = clocks == null ? null : clocks.get(p.m_20148_());
            if (since != null && now - since >= CampConfig.OCCUPY_GRACE_MS) return true;
        }
        return false;
    }

    /** Mark a player wanted at this camp for WANTED_MS. */
    public static void markWanted(Camp c, UUID killer, long now) {
        if (c == null || killer == null) return;
        c.wanted.put(killer, now + CampConfig.WANTED_MS);
    }

    /** Is a player under an active wanted mark at this camp? */
    public static boolean isWanted(Camp c, UUID who, long now) {
        Long until = c.wanted.get(who);
        return until != null && until > now;
    }

    public static void forget(String campId) { SINCE.remove(campId); }

    /** Mark the player wanted, turn the camp hostile and, if its defenders are gone,
     *  bring their return forward to OCCUPY_RECALL_MS from now. */
    private static void provoke(CampState cs, Camp c, ServerPlayer p, long now) {
        boolean changed = false;
        // A running wanted mark is not extended by staying on.
        if (!isWanted(c, p.m_20148_(), now)) {
            c.wanted.put(p.m_20148_(), now + CampConfig.WANTED_MS);
            changed = true;
        }
        if (c.stance != 1) { c.stance = 1; c.archetype = 1; changed = true; }
        // The return is only ever moved earlier, and only when no defenders are left.
        if (c.ghosts.isEmpty() && c.repopulateAtMs > now + CampConfig.OCCUPY_RECALL_MS) {
            c.repopulateAtMs = now + CampConfig.OCCUPY_RECALL_MS;   // earliest respawn
            changed = true;
        }
        // Camp state is flagged dirty only when something actually changed.
        if (changed) cs.m_77762_();

        Long last = TOLD.get(p.m_20148_());
        // The provoke message repeats at most once per OCCUPY_WARN_MS per player.
        if (last == null || now - last > CampConfig.OCCUPY_WARN_MS) {
            TOLD.put(p.m_20148_(), now);
            p.m_5661_(Component.m_237113_("\u00a7c\u2691 You have made camp in " + c.name
                + ". \u00a77They are coming back for it."), true);
            Draroza.LOGGER.debug("[Draroza] {} has occupied {}; camp provoked",
                p.m_36316_().getName(), c.name);
        }
    }

    /** Drop expired per-player "wanted" entries so the map stays small. */
    private static void prune(Camp c, long now) {
        if (c.wanted.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> it = c.wanted.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) it.remove();
        }
    }

    private static int wall(Camp c) {
        // Worked numbers: footprint 20 gives a wall of 12, unless DEFEND_MIN_RADIUS is larger.
        return Math.max(CampConfig.DEFEND_MIN_RADIUS, c.footprint / 2 + 2);
    }

    private static boolean inside(ServerPlayer p, Camp c, int wall) {
        // The wall is a square on x and z, plus a height band from DEFEND_BELOW under to
        // DEFEND_ABOVE over the camp centre.
        if (Math.abs(p.m_146903_() - c.x) > wall || Math.abs(p.m_146907_() - c.z) > wall) return false;
        return p.m_146904_() >= c.y - CampConfig.DEFEND_BELOW && p.m_146904_() <= c.y + CampConfig.DEFEND_ABOVE;
    }

    private static final Map<UUID, Long> UNEASY = new HashMap<>();
    public static void forgetPlayer(UUID player) { UNEASY.remove(player); TOLD.remove(player); }

}
