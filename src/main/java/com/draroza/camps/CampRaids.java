/*
 * Tracks raids on a camp as per-player expiry times in milliseconds, stored in c.raids. A player
 * is raiding if their own expiry is still ahead. Through the RealmState overload, a player is also
 * raiding while a realm-mate with "declare_war" holds a live raid, and that expiry is copied to
 * them. declare starts or renews a raid; a fresh one marks the player wanted, turns the camp
 * hostile, records a grudge, refreshes teams and announces it. prune removes expired entries.
 */
package com.draroza.camps;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CampRaids {
    private CampRaids() {}

    public static boolean raiding(Camp c, UUID who, long now) {
        Long until = c.raids.get(who);
        // An expiry equal to now already counts as over.
        return until != null && until > now;
    }

    public static boolean raiding(RealmState rs, Camp c, UUID who, long now) {
        if (raiding(c, who, now)) return true;
        // Falls back to a house raid and copies its expiry onto this player, so later checks
        // succeed through the single-camp overload.
        long until = houseRaid(rs, c, who, now);
        if (until <= now) return false;
        c.raids.put(who, until);
        return true;
    }

    /**
     * Returns the latest live expiry among other same-realm players who may declare war, or 0 when
     * there is none. Raids ending at now+5 and now+9 give now+9.
     */
    private static long houseRaid(RealmState rs, Camp c, UUID who, long now) {
        if (rs == null) return 0L;
        String realmId = rs.playerRealm.get(who);
        Realm r = realmId == null ? null : rs.realm(realmId);
        if (r == null) return 0L;
        long best = 0L;
        for (Map.Entry<UUID, Long> e : c.raids.entrySet()) {
            if (e.getValue() <= now || e.getKey().equals(who)) continue;
            if (!realmId.equals(rs.playerRealm.get(e.getKey()))) continue;
            if (!Realms.can(r, e.getKey(), "declare_war")) continue;
            best = Math.max(best, e.getValue());
        }
        return best;
    }

    /**
     * Extends only a raid already held in c.raids; house raids are not consulted here.
     */
    public static void refresh(Camp c, UUID who, long now) {
        if (!raiding(c, who, now)) return;
        c.raids.put(who, now + CampConfig.RAID_MS);
    }

    public static boolean declare(CampState cs, RealmState rs, Camp c, ServerPlayer p, boolean breach) {
        MinecraftServer server = p.m_20194_(); if (server == null || c == null) return false;
        long now = System.currentTimeMillis();
        // Both flags are read before the put below, which would otherwise make already true.
        boolean already = raiding(c, p.m_20148_(), now);
        boolean joining = !already && houseRaid(rs, c, p.m_20148_(), now) > now;
        c.raids.put(p.m_20148_(), now + CampConfig.RAID_MS);
        // A renewal only extends the timer and saves; there is no grudge or announcement.
        if (already) { cs.m_77762_(); return true; }
        if (joining) {
            // merge with max never shortens an existing wanted period.
            c.wanted.merge(p.m_20148_(), now + CampConfig.WANTED_MS, Math::max);
            cs.m_77762_();
            p.m_213846_(Component.m_237113_("\u00a7c\u2691 You join your house's raid on \u00a7e"
                    + c.name + "\u00a7c."));
            return true;
        }
        c.wanted.merge(p.m_20148_(), now + CampConfig.WANTED_MS, Math::max);
        if (p.m_9236_() instanceof ServerLevel level) CampDefence.caught(level, c, p, null);
        Realm mine = rs.realmOf(p.m_20148_());
        // On a breach by a member without "declare_war", the grudge and announcement fall on the
        // player instead of the realm.
        if (breach && mine != null && !Realms.can(mine, p.m_20148_(), "declare_war")) mine = null;
        boolean turned = false;
        // Only a camp that was not hostile is turned; turned controls the closing line.
        if (!c.hostile()) { c.stance = 1; c.archetype = 1; turned = true; }
        if (mine != null) CampMemory.strike(c.grudges.computeIfAbsent(mine.id, k -> new Camp.Grudge()), now);
        else CampMemory.strike(c.loneGrudges.computeIfAbsent(p.m_20148_(), k -> new Camp.Grudge()), now);
        // Computed after the strike so the day count includes this grudge.
        int days = CampMemory.daysLeft(rs, c, p, now);
        CampTeams.ensure(server, c);
        CampTeams.applyGrudges(server, c);
        cs.m_77762_();
        String who = mine != null ? mine.displayName : p.m_36316_().getName();
        CampEvents.announce(server, c, "\u00a7c\u2691 \u00a7e" + who + "\u00a7c has raised a raid against \u00a7e" + c.name + "\u00a7c.");
        Chronicle.proclaim(rs, "war", mine != null ? mine.id : null, who + " raised a raid against " + c.name + ".");
        Draroza.LOGGER.info("[Draroza] {} raided camp {} ({}), {}", who, c.name, c.id, breach ? "by breaching the gate" : "by declaration");
        String whom = mine != null ? "your house" : "you";
        p.m_213846_(Component.m_237113_(breach
                ? "\u00a7c\u2691 You have cut the gate of \u00a7e" + c.name + "\u00a7c down. \u00a77That is a raid: their walls will come apart now, and they will not deal with " + whom + " for \u00a7f" + days + "\u00a77 days."
                : "\u00a7c\u2691 You have raised a raid against \u00a7e" + c.name + "\u00a7c. \u00a77They will not deal with " + whom + " for \u00a7f" + days + "\u00a77 days."));
        // Sent only when the camp was already hostile before this raid.
        if (!turned) p.m_213846_(Component.m_237113_(
                "\u00a77They were already at your throat. What changes is that their walls are now yours to break."));
        return true;
    }

    /**
     * Uses the same rule as raiding: entries expiring at or before now are removed.
     */
    public static void prune(Camp c, long now) { c.raids.entrySet().removeIf(e -> e.getValue() <= now); }

}
