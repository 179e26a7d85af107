package com.draroza.realm;

import com.draroza.core.DrarozaConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The standing a fallen realm leaves behind: its liege, humbling, forswearing, oaths, a crushed rebellion
 * and the truces still binding it. The record expires {@link #ATTAINDER_MS} after it was stamped.
 */
public final class Attainder {
    /** How long an attainder lasts after it was stamped: fourteen days. */
    public static final long ATTAINDER_MS = 14L * 24 * 60 * 60_000;

    /** The fallen realm's display name. */
    public String oldRealmName = "";
    /** Its liege when it fell (empty if it had none). */
    public String liegeId = "";
    public boolean forcedVassal;
    /** Who humbled it. */
    public String humbledBy = "";
    public long humbledUntilMs;
    public long forswornUntilMs;
    public int oathsKept;
    public int oathsBroken;
    public boolean rebellionCrushed;
    /** Truces still binding it when it fell, keyed by the other realm's id, valued by their end time. */
    public final Map<String, Long> truces = new LinkedHashMap<>();
    /** When the realm was founded (0 if unknown). */
    public long foundedAtMs;
    /** When this attainder was stamped; expiry counts from here. */
    public long stampedMs;

    /** True when the record carries nothing. Never true while the realm is still within the new-realm
     *  protection time. */
    public boolean isEmpty(long nowMs) {
        // A foundedAtMs of 0 means the founding time is unknown, so there is no grace period.
        // Inside the grace period the record is never empty, even if every other field is clear.
        boolean inGrace = foundedAtMs > 0L && nowMs - foundedAtMs < DrarozaConfig.NEW_REALM_PROTECTION_MS;
        // Humbling and forswearing count only while their end time is still ahead of nowMs.
        // oathsKept, humbledBy, forcedVassal and the name never affect emptiness.
        return !inGrace && (liegeId == null || liegeId.isEmpty()) && humbledUntilMs <= nowMs && forswornUntilMs <= nowMs && !rebellionCrushed
                && oathsBroken == 0 && truces.isEmpty();
    }

    /** True once more than {@link #ATTAINDER_MS} has passed since the stamp. */
    public boolean expired(long nowMs) {
        // The comparison is strict. With ATTAINDER_MS = 1,209,600,000, a record exactly fourteen
        // days old is still live, and one millisecond later it expires.
        return nowMs - stampedMs > ATTAINDER_MS;
    }

    /**
     * A ranking of how much the record carries. A liege, forced vassalage and a crushed rebellion dominate;
     * the remaining humbled and forsworn seconds, broken oaths and truces add less.
     */
    public long weight(long nowMs) {
        long w = 0L;
        // 1e9 equals about 31 years of remaining humbled seconds, so a liege outranks any
        // realistic humbling. For example, two hours left on a humbling adds only 7,200.
        if (liegeId != null && !liegeId.isEmpty()) w += 1_000_000_000L;
        if (forcedVassal) w += 500_000_000L;
        if (rebellionCrushed) w += 100_000_000L;
        w += Math.max(0L, humbledUntilMs - nowMs) / 1000L;
        w += Math.max(0L, forswornUntilMs - nowMs) / 1000L;
        // Three broken oaths add 30,000. Multiplying by a long literal promotes the int, so the
        // product cannot wrap as an int.
        w += oathsBroken * 10_000L;
        w += truces.size() * 1_000L;
        return w;
    }

    /** Captures a realm's standing and the truces (keys "a|b") still binding it at {@code nowMs}. */
    public static Attainder of(Realm dead, Map<String, Long> allTruces, long nowMs) {
        Attainder a = new Attainder();
        a.oldRealmName = dead.displayName;
        a.liegeId = dead.liege == null ? "" : dead.liege;
        a.forcedVassal = dead.forcedVassal;
        a.humbledBy = dead.humbledBy == null ? "" : dead.humbledBy;
        a.humbledUntilMs = dead.humbledUntilMs;
        a.forswornUntilMs = dead.forswornUntilMs;
        a.oathsKept = dead.oathsKept;
        a.oathsBroken = dead.oathsBroken;
        a.rebellionCrushed = dead.rebellionCrushed;
        a.foundedAtMs = dead.foundedAtMs;
        a.stampedMs = nowMs;
        for (Map.Entry<String, Long> t : allTruces.entrySet()) {
            // The split takes a regex, so the pipe must be escaped. Keys that are not exactly two
            // parts, null end times, and truces already ended at nowMs are skipped.
            String[] p = t.getKey().split("\\|");
            if (p.length != 2 || t.getValue() == null || t.getValue() <= nowMs) continue;
            // The record is keyed by the other realm's id. If two keys name the same pair, the
            // later entry in iteration order wins.
            if (p[0].equals(dead.id)) a.truces.put(p[1], t.getValue());
            else if (p[1].equals(dead.id)) a.truces.put(p[0], t.getValue());
        }
        return a;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("oldRealmName", oldRealmName);
        t.m_128359_("liegeId", liegeId);
        t.m_128379_("forcedVassal", forcedVassal);
        t.m_128359_("humbledBy", humbledBy);
        t.m_128356_("humbledUntilMs", humbledUntilMs);
        t.m_128356_("forswornUntilMs", forswornUntilMs);
        t.m_128405_("oathsKept", oathsKept);
        t.m_128405_("oathsBroken", oathsBroken);
        t.m_128379_("rebellionCrushed", rebellionCrushed);
        t.m_128356_("foundedAtMs", foundedAtMs);
        t.m_128356_("stampedMs", stampedMs);
        ListTag tl = new ListTag();
        for (Map.Entry<String, Long> e : truces.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("with", e.getKey());
            ct.m_128356_("until", e.getValue());
            tl.add(ct);
        }
        t.m_128365_("truces", tl);
        return t;
    }

    public static Attainder load(CompoundTag t) {
        Attainder a = new Attainder();
        a.oldRealmName = t.m_128461_("oldRealmName");
        a.liegeId = t.m_128461_("liegeId");
        a.forcedVassal = t.m_128471_("forcedVassal");
        a.humbledBy = t.m_128461_("humbledBy");
        a.humbledUntilMs = t.m_128454_("humbledUntilMs");
        a.forswornUntilMs = t.m_128454_("forswornUntilMs");
        a.oathsKept = t.m_128451_("oathsKept");
        a.oathsBroken = t.m_128451_("oathsBroken");
        a.rebellionCrushed = t.m_128471_("rebellionCrushed");
        a.foundedAtMs = t.m_128454_("foundedAtMs");
        a.stampedMs = t.m_128454_("stampedMs");   // absent -> 0, so such a record counts as expired
        // 10 is the NBT compound tag type. Only compound entries are read back as truces.
        ListTag tl = t.m_128437_("truces", 10);
        for (int i = 0; i < tl.size(); i++) {
            CompoundTag ct = tl.m_128728_(i);
            a.truces.put(ct.m_128461_("with"), ct.m_128454_("until"));
        }
        return a;
    }

    /** A one-line reading of what the record carries. */
    public String describe(long nowMs) {
        StringBuilder sb = new StringBuilder();
        if (liegeId != null && !liegeId.isEmpty())
            sb.append(forcedVassal ? "sworn by conquest to " : "sworn to ").append(liegeId).append("; ");
        if (humbledUntilMs > nowMs) sb.append("humbled by ").append(humbledBy).append(" for ").append(hours(humbledUntilMs - nowMs)).append("; ");
        if (forswornUntilMs > nowMs) sb.append("oathbreaker for ").append(hours(forswornUntilMs - nowMs)).append("; ");
        if (rebellionCrushed) sb.append("a crushed rebel; ");
        if (oathsBroken > 0) sb.append(oathsBroken).append(" oath(s) broken; ");
        if (!truces.isEmpty()) sb.append(truces.size()).append(" truce(s) still binding; ");
        if (sb.length() == 0) return "nothing owed";
        // Removes the trailing "; " left by the last entry. This is reached only when something
        // was appended.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    private static String hours(long ms) {
        // Rounds down to whole hours with a minimum of 1, then shows whole days from 24 hours up.
        // For example, 90 minutes shows "1h" and 50 hours shows "2d".
        long h = Math.max(1, ms / 3_600_000L);
        return h >= 24 ? (h / 24) + "d" : h + "h";
    }
}
