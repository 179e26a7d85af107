package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The camp's memory: grudges and what a wipe leaves behind.
 *
 * Grudges are kept per realm: a wipe strikes each realm among the killers once,
 * however many of its players took part. Killers with no realm get a grudge
 * against that player alone.
 *
 * Grudges fade one mark per GRUDGE_FORGET_MS once they have run out. A camp that was
 * not born hostile lays down its arms in prune() once no grudge, raid or wanted mark
 * is left running.
 */
public final class CampMemory {

    private CampMemory() {}

    /**
     * The camp was wiped: grudge its killers, turn it hostile and let it come back
     * one size larger (up to CAMP_SIZE_HARD_MAX).
     */
    public static void recordWipe(RealmState rs, Camp c) {
        // Wall-clock time, so grudge timers keep running while the server is down.
        long now = System.currentTimeMillis();

        // each realm among the killers is struck ONCE, however many hands it had in it
        Set<String> realms = new HashSet<>();
        for (Map.Entry<UUID, Integer> e : c.kills.entrySet()) {
            String realmId = rs.playerRealm.get(e.getKey());
            if (realmId != null) realms.add(realmId);
            else strike(c.loneGrudges.computeIfAbsent(e.getKey(), k -> new Camp.Grudge()), now);
        }
        for (String realmId : realms) strike(c.grudges.computeIfAbsent(realmId, k -> new Camp.Grudge()), now);
        // Cleared so the next wipe counts only its own killers.
        c.kills.clear();
        c.stance = 1; c.archetype = 1;
        // Grows by one per wipe until CAMP_SIZE_HARD_MAX, then stays there.
        c.size = Math.min(CampConfig.CAMP_SIZE_HARD_MAX, c.size + 1);
    }

    /**
     * A grudge gained another mark: the count climbs and the timer runs on by
     * GRUDGE_BASE_MS per mark. GRUDGE_MAX_MS bounds how far from now it can reach.
     */
    public static void strike(Camp.Grudge g, long now) {
        // Faded marks come off first, so an old grudge that has cooled does not count them again.
        decay(g, now);
        // A count of zero or less still becomes one.
        g.count = Math.max(1, g.count + 1);
        // New time extends a still-running grudge; a lapsed one restarts from now.
        long from = Math.max(g.untilMs, now);
        // Worked numbers: a third mark on a running grudge adds 3 × GRUDGE_BASE_MS beyond its
        // current end.
        long until = from + CampConfig.GRUDGE_BASE_MS * g.count;
        g.untilMs = Math.min(until, now + CampConfig.GRUDGE_MAX_MS);
        g.live = true;
    }

    /** Fade a grudge one mark per GRUDGE_FORGET_MS that has passed since it ran out. */
    private static void decay(Camp.Grudge g, long now) {
        // A grudge still running, or already empty, does not fade.
        if (g.untilMs > now || g.count <= 0) return;
        long quiet = now - g.untilMs;
        // The divisor is held at one or more so a zero GRUDGE_FORGET_MS cannot divide by zero.
        int forget = (int) Math.min(g.count,
            quiet / Math.max(1L, CampConfig.GRUDGE_FORGET_MS));
        if (forget <= 0) return;
        g.count -= forget;
        // The end moves forward only by whole forget steps, so leftover quiet time counts towards
        // the next mark; e.g. 2.5 steps of quiet forget two marks and keep the half step.
        g.untilMs += forget * CampConfig.GRUDGE_FORGET_MS;
    }

    /** Is this grudge still running? */
    private static boolean held(Camp.Grudge g, long now) {
        return g != null && g.untilMs > now;
    }

    /** Does the camp hold a live grudge against this particular player, realm or not? */
    public static boolean grudgedLone(Camp c, UUID player, long now) {
        return held(c.loneGrudges.get(player), now);
    }

    /**
     * The number of days, rounded up, the camp still holds this player: the later of
     * their own grudge and their realm's. Zero means forgiven.
     */
    public static int daysLeft(RealmState rs, Camp c, ServerPlayer p, long now) {
        long until = 0;
        Camp.Grudge lone = c.loneGrudges.get(p.m_20148_());
        if (held(lone, now)) until = lone.untilMs;
        String realmId = rs.playerRealm.get(p.m_20148_());
        Camp.Grudge g = realmId == null ? null : c.grudges.get(realmId);
        if (held(g, now)) until = Math.max(until, g.untilMs);
        // Rounded up, so one millisecond left still reads as one day.
        return until <= now ? 0 : (int) Math.ceil((until - now) / 86_400_000d);
    }

    public static boolean grudged(RealmState rs, Camp c, ServerPlayer p) {
        if (c == null || p == null) return false;
        long now = System.currentTimeMillis();
        // a grudge against the player alone counts whatever their realm
        if (grudgedLone(c, p.m_20148_(), now)) return true;
        String realmId = rs.playerRealm.get(p.m_20148_());
        return realmId != null && held(c.grudges.get(realmId), now);
    }

    /**
     * Age the camp's grudges:
     *  - a realm grudge that has run out forgives that realm (CampTeams.forgive);
     *  - grudges faded to nothing are dropped;
     *  - a camp not born hostile calms down once nothing holds it.
     * Returns true when anything changed.
     */
    public static boolean prune(MinecraftServer server, Camp c, long now) {
        boolean changed = false;

        Iterator<Map.Entry<String, Camp.Grudge>> it = c.grudges.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Camp.Grudge g = e.getValue();
            // The live flag makes forgive() run once when a grudge runs out, not on every prune.
            if (g.live && g.untilMs <= now) {
                g.live = false;
                CampTeams.forgive(server, c, e.getKey());
                changed = true;
            }
            int before = g.count;
            decay(g, now);
            // Removal goes through the iterator so the map can change while it is walked.
            if (g.count <= 0) { it.remove(); changed = true; }
            else if (g.count != before) changed = true;
        }
        // a personal grudge has no realm to forgive -- it ages out just the same
        Iterator<Map.Entry<UUID, Camp.Grudge>> loneIt = c.loneGrudges.entrySet().iterator();
        while (loneIt.hasNext()) {
            Camp.Grudge g = loneIt.next().getValue();
            if (g.live && g.untilMs <= now) { g.live = false; changed = true; }
            int before = g.count;
            decay(g, now);
            if (g.count <= 0) { loneIt.remove(); changed = true; }
            else if (g.count != before) changed = true;
        }

        // Born-hostile camps never calm; others need every grudge, raid and wanted mark run out.
        if (c.hostile() && !c.bornHostile && calm(c, now)) {
            // nothing holds the camp any more -- back to living quietly
            c.stance = 0; c.archetype = 0;
            CampTeams.ensure(server, c);
            // stand down the camp's loaded recruits that have not yielded
            ServerLevel level = CampLifecycle.levelOf(server, c.dimension);
            if (level != null) {
                for (UUID u : c.ghosts) {
                    // Only loaded recruits are reached; recruits that have yielded are left alone.
                    if (level.m_8791_(u) instanceof AbstractRecruitEntity r && !Camps.hasYielded(r)) {
                        r.m_6710_(null);
                        r.setAggroState(CampConfig.AGGRO_NEUTRAL);
                    }
                }
            }
            Draroza.LOGGER.info("[Draroza] camp {} ({}) has laid down its arms: nobody left "
                + "to hold a grudge against", c.name, c.id);
            changed = true;
        }
        return changed;
    }

    /** No grudge held, no raid and no wanted mark still running. */
    private static boolean calm(Camp c, long now) {
        for (Camp.Grudge g : c.grudges.values()) if (held(g, now)) return false;
        for (Camp.Grudge g : c.loneGrudges.values()) if (held(g, now)) return false;
        for (long until : c.raids.values()) if (until > now) return false;
        for (long until : c.wanted.values()) if (until > now) return false;
        return true;
    }
}
