/*
 * Holds one realm's entire state as public mutable fields and derives a few status checks from
 * them: membership, sovereignty, regency, interregnum from the crown holders' last-seen times, and
 * an hourly vigil window. save writes every field to a CompoundTag under fixed string keys, and
 * load rebuilds a Realm from such a tag. Because load reads the same keys, a key renamed or added
 * in one method must be matched in the other. Nullable strings are written as fallback values, so
 * a null in memory comes back from a round trip as "" (or the overworld id for rallyDim).
 */
package com.draroza.realm;

import com.draroza.core.DrarozaConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * A realm: its crown, members, roles, relations, holdings and timers, with NBT persistence.
 * The founder is monarchUuid.
 */
public final class Realm {

    /**
     * Persisted under "id"; RealmTeams builds the realm's ws_ scoreboard team name from it.
     */
    public String id;
    public String displayName = "";
    public String color = "#b33a3a";

    /**
     * Monarch and co-monarch are each a UUID plus a display name; save writes the name only when
     * the UUID is non-null, so a name without a UUID is not persisted.
     */
    public UUID monarchUuid;
    public String monarchName = "";
    public UUID coMonarchUuid;
    public String coMonarchName = "";

    /**
     * Keyed by UUID in insertion order; load re-keys each saved member by its own uuid, so two
     * saved entries with the same UUID collapse into the later one.
     */
    public final Map<UUID, Member> members = new LinkedHashMap<>();
    /**
     * Keyed by role name; load keys by Role.name, so roles with duplicate names collapse the same
     * way.
     */
    public final Map<String, Role> roles = new LinkedHashMap<>();
    /**
     * Sets of realm ids; the linked sets keep their order across save and load and drop
     * duplicates.
     */
    public final Set<String> allies = new LinkedHashSet<>();
    public final Set<String> trusted = new LinkedHashSet<>();

    public final Set<String> invites = new LinkedHashSet<>();
    public final Set<String> petitions = new LinkedHashSet<>();

    public boolean rebelling, forcedVassal, lockdown;
    public boolean rebellionCrushed;
    public long lastRebellionMs, lastCapitalMoveMs, lastFeastMs;
    /** The rally point: dimension id and block position. */
    public String rallyDim = "minecraft:overworld";
    /**
     * Saved as one three-int array under "rallyPos"; load applies it only when the array has
     * exactly three entries, otherwise the coordinates stay 0.
     */
    public int rallyX, rallyY, rallyZ;
    public String rallyWar = "";
    public long swornAtMs;
    public int neglectLost;
    public String secededFrom = "";
    public Capital capital = new Capital();
    public final List<Settlement> settlements = new ArrayList<>();
    public final List<ChunkRef> territory = new ArrayList<>();
    /**
     * An empty or null liege means the realm is sovereign (see isSovereign); save writes null as
     * "".
     */
    public String liege = "";
    /**
     * A list rather than a set, so unlike allies it keeps duplicate ids and their order.
     */
    public final List<String> vassals = new ArrayList<>();

    public long humbledUntilMs, forswornUntilMs;
    /** Id of the realm that humbled this one; "" when none. */
    public String humbledBy = "";
    public int oathsKept, oathsBroken, warWins;
    public boolean hidden;
    public long foundedAtTick, foundedAtMs;
    /**
     * load always adds the current monarch and co-monarch after the saved entries, so after
     * loading it contains any present crown holders.
     */
    public final Set<UUID> crownHistory = new LinkedHashSet<>();
    /**
     * A non-null value marks a regency.
     */
    public UUID deposedMonarchUuid;
    public String deposedMonarchName = "";
    /**
     * Null when no council sits; it is saved only when present and restored only when "council" is
     * a compound tag.
     */
    public Council.Sitting council;
    public long councilBarredUntilMs;
    /** Chosen vigil start hour (0-23); -1 until chosen, in which case the founding hour is used. */
    public int vigilHour = -1;
    public long vigilSetMs;
    public int delinquencyDays;
    public boolean expansionLocked;
    public long expansionLockUntilMs;
    public long lastActiveMs;

    public Realm() {}
    /**
     * Starts the display name as the id; load then overwrites it with the saved "name".
     */
    public Realm(String id) { this.id = id; this.displayName = id; }

    public boolean isMember(UUID u) { return u != null && members.containsKey(u); }
    public boolean isSovereign() { return liege == null || liege.isEmpty(); }
    /** Regency: a deposed monarch is on record. */
    public boolean isRegency() { return deposedMonarchUuid != null; }
    /** Latest last-seen time of either crown holder among the members; 0 if none. */
    public long lastCrownSeenMs() {
        // Starting from 0 means a crown holder missing from members, or one with lastSeenMs 0,
        // adds nothing.
        long best = 0;
        for (Member m : members.values())
            if (m.uuid != null && (m.uuid.equals(monarchUuid) || m.uuid.equals(coMonarchUuid)))
                best = Math.max(best, m.lastSeenMs);
        return best;
    }
    public boolean inInterregnum(long nowMs) {
        long seen = lastCrownSeenMs();
        // Requires seen > 0, so a realm whose crown holders were never seen is never in
        // interregnum; the elapsed time must strictly exceed the limit.
        return seen > 0 && (nowMs - seen) > DrarozaConfig.INTERREGNUM_MS;
    }

    /** Vigil start hour — the chosen hour, else the founding hour, else 20. */
    public int vigilStart() {
        // Only 0-23 counts as chosen; any other value, not just -1, falls back to the founding
        // hour.
        if (vigilHour >= 0 && vigilHour <= 23) return vigilHour;
        // A founding time of 0 or less is treated as unknown, giving the fixed hour 20.
        if (foundedAtMs <= 0) return 20;
        // The hour is taken in the JVM's default time zone, so changing the server zone shifts the
        // vigil.
        return java.time.Instant.ofEpochMilli(foundedAtMs).atZone(java.time.ZoneId.systemDefault()).getHour();
    }
    /** Is the given time inside the realm's vigil window? */
    public boolean inVigil(long nowMs) {
        // Uses the same default zone as vigilStart, so both hours are on the same clock.
        int h = java.time.Instant.ofEpochMilli(nowMs).atZone(java.time.ZoneId.systemDefault()).getHour();
        int start = vigilStart();
        // Each hour of the window is taken modulo 24, so it wraps past midnight: start 22 with a
        // length of 4 matches 22, 23, 0 and 1.
        for (int i = 0; i < DrarozaConfig.VIGIL_LENGTH_H; i++)
            if (h == (start + i) % 24) return true;
        return false;
    }
    /** "HH:00-HH:00" label of the realm's vigil window. */
    public String vigilLabel() {
        int start = vigilStart();
        // The end hour is exclusive and wrapped: start 22 with a length of 4 gives end 2 and the
        // label "22:00-02:00".
        int end = (start + DrarozaConfig.VIGIL_LENGTH_H) % 24;
        return String.format("%02d:00-%02d:00", start, end);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("name", displayName);
        t.m_128359_("color", color);
        // The crown pairs and the deposed monarch are written only when their UUID is set, which
        // lets load test for the key's presence.
        if (monarchUuid != null) { t.m_128362_("monarch", monarchUuid); t.m_128359_("monarchName", monarchName); }
        if (coMonarchUuid != null) { t.m_128362_("coMonarch", coMonarchUuid); t.m_128359_("coMonarchName", coMonarchName); }
        ListTag ml = new ListTag(); for (Member m : members.values()) ml.add(m.save()); t.m_128365_("members", ml);
        ListTag rl = new ListTag(); for (Role r : roles.values()) rl.add(r.save()); t.m_128365_("roles", rl);
        t.m_128365_("allies", strSet(allies));
        t.m_128365_("trusted", strSet(trusted));
        t.m_128365_("invites", strSet(invites));
        t.m_128365_("petitions", strSet(petitions));
        t.m_128379_("rebelling", rebelling); t.m_128379_("forcedVassal", forcedVassal);
        t.m_128379_("lockdown", lockdown); t.m_128356_("lastRebellionMs", lastRebellionMs);
        t.m_128379_("rebellionCrushed", rebellionCrushed);
        t.m_128356_("lastCapitalMoveMs", lastCapitalMoveMs); t.m_128356_("lastFeastMs", lastFeastMs);
        t.m_128359_("rallyDim", rallyDim == null ? "minecraft:overworld" : rallyDim);
        t.m_128359_("rallyWar", rallyWar == null ? "" : rallyWar);
        t.m_128385_("rallyPos", new int[]{rallyX, rallyY, rallyZ});
        t.m_128356_("swornAtMs", swornAtMs); t.m_128405_("neglectLost", neglectLost);
        t.m_128359_("secededFrom", secededFrom == null ? "" : secededFrom);
        t.m_128365_("capital", capital.save());
        ListTag sl = new ListTag(); for (Settlement s : settlements) sl.add(s.save()); t.m_128365_("settlements", sl);
        ListTag tl = new ListTag(); for (ChunkRef c : territory) tl.add(c.save()); t.m_128365_("territory", tl);
        t.m_128359_("liege", liege == null ? "" : liege);
        t.m_128365_("vassals", strList(vassals));
        t.m_128356_("humbledUntilMs", humbledUntilMs); t.m_128359_("humbledBy", humbledBy); t.m_128356_("forswornUntilMs", forswornUntilMs);
        t.m_128405_("oathsKept", oathsKept); t.m_128405_("oathsBroken", oathsBroken); t.m_128405_("warWins", warWins);
        t.m_128379_("hidden", hidden); t.m_128356_("foundedAtTick", foundedAtTick); t.m_128356_("foundedAtMs", foundedAtMs);
        // Each UUID is wrapped in its own compound under "u", so the history list holds compound
        // tags.
        ListTag ch = new ListTag(); for (UUID u : crownHistory) { CompoundTag c = new CompoundTag(); c.m_128362_("u", u); ch.add(c); }
        t.m_128365_("crownHistory", ch);
        if (deposedMonarchUuid != null) { t.m_128362_("deposedMonarch", deposedMonarchUuid); t.m_128359_("deposedMonarchName", deposedMonarchName); }
        if (council != null) t.m_128365_("council", council.save());
        t.m_128356_("councilBarredUntilMs", councilBarredUntilMs);
        t.m_128405_("vigilHour", vigilHour); t.m_128356_("vigilSetMs", vigilSetMs);
        t.m_128405_("delinquencyDays", delinquencyDays); t.m_128379_("expansionLocked", expansionLocked);
        t.m_128356_("expansionLockUntilMs", expansionLockUntilMs); t.m_128356_("lastActiveMs", lastActiveMs);
        return t;
    }

    public static Realm load(CompoundTag t) {
        Realm r = new Realm(t.m_128461_("id"));
        r.displayName = t.m_128461_("name");
        r.color = t.m_128461_("color");
        if (t.m_128403_("monarch")) { r.monarchUuid = t.m_128342_("monarch"); r.monarchName = t.m_128461_("monarchName"); }
        if (t.m_128403_("coMonarch")) { r.coMonarchUuid = t.m_128342_("coMonarch"); r.coMonarchName = t.m_128461_("coMonarchName"); }
        // 10 is the NBT compound type id; members and roles are read as lists of compound tags.
        ListTag ml = t.m_128437_("members", 10);
        for (int i = 0; i < ml.size(); i++) { Member m = Member.load(ml.m_128728_(i)); r.members.put(m.uuid, m); }
        ListTag rl = t.m_128437_("roles", 10);
        for (int i = 0; i < rl.size(); i++) { Role ro = Role.load(rl.m_128728_(i)); r.roles.put(ro.name, ro); }
        loadInto(t, "allies", r.allies);
        loadInto(t, "trusted", r.trusted);
        loadInto(t, "invites", r.invites);
        loadInto(t, "petitions", r.petitions);
        r.rebelling = t.m_128471_("rebelling"); r.forcedVassal = t.m_128471_("forcedVassal");
        r.lockdown = t.m_128471_("lockdown"); r.lastRebellionMs = t.m_128454_("lastRebellionMs");
        r.rebellionCrushed = t.m_128471_("rebellionCrushed");
        r.lastCapitalMoveMs = t.m_128454_("lastCapitalMoveMs"); r.lastFeastMs = t.m_128454_("lastFeastMs");
        // The presence check keeps the overworld default when an older tag lacks "rallyDim".
        if (t.m_128441_("rallyDim")) r.rallyDim = t.m_128461_("rallyDim");
        r.rallyWar = t.m_128461_("rallyWar");
        int[] rp = t.m_128465_("rallyPos"); if (rp.length == 3) { r.rallyX = rp[0]; r.rallyY = rp[1]; r.rallyZ = rp[2]; }
        r.swornAtMs = t.m_128454_("swornAtMs"); r.neglectLost = t.m_128451_("neglectLost");
        r.secededFrom = t.m_128461_("secededFrom");
        r.capital = Capital.load(t.m_128469_("capital"));
        ListTag sl = t.m_128437_("settlements", 10);
        for (int i = 0; i < sl.size(); i++) r.settlements.add(Settlement.load(sl.m_128728_(i)));
        ListTag tl = t.m_128437_("territory", 10);
        for (int i = 0; i < tl.size(); i++) r.territory.add(ChunkRef.load(tl.m_128728_(i)));
        r.liege = t.m_128461_("liege");
        // 8 is the NBT string type id, matching the StringTag entries written by strList.
        ListTag vl = t.m_128437_("vassals", 8);
        for (int i = 0; i < vl.size(); i++) r.vassals.add(vl.m_128778_(i));
        r.humbledUntilMs = t.m_128454_("humbledUntilMs"); r.humbledBy = t.m_128461_("humbledBy"); r.forswornUntilMs = t.m_128454_("forswornUntilMs");
        r.oathsKept = t.m_128451_("oathsKept"); r.oathsBroken = t.m_128451_("oathsBroken"); r.warWins = t.m_128451_("warWins");
        r.hidden = t.m_128471_("hidden");
        r.foundedAtTick = t.m_128454_("foundedAtTick"); r.foundedAtMs = t.m_128454_("foundedAtMs");
        ListTag ch = t.m_128437_("crownHistory", 10);
        // History entries without a "u" key are skipped.
        for (int i = 0; i < ch.size(); i++) if (ch.m_128728_(i).m_128403_("u")) r.crownHistory.add(ch.m_128728_(i).m_128342_("u"));
        if (r.monarchUuid != null) r.crownHistory.add(r.monarchUuid);
        if (r.coMonarchUuid != null) r.crownHistory.add(r.coMonarchUuid);
        if (t.m_128403_("deposedMonarch")) { r.deposedMonarchUuid = t.m_128342_("deposedMonarch"); r.deposedMonarchName = t.m_128461_("deposedMonarchName"); }
        if (t.m_128425_("council", 10)) r.council = Council.Sitting.load(t.m_128469_("council"));
        r.councilBarredUntilMs = t.m_128454_("councilBarredUntilMs");
        // A missing "vigilHour" becomes -1 (not chosen) instead of 0, which would mean a chosen
        // midnight start.
        r.vigilHour = t.m_128441_("vigilHour") ? t.m_128451_("vigilHour") : -1; r.vigilSetMs = t.m_128454_("vigilSetMs");
        r.delinquencyDays = t.m_128451_("delinquencyDays"); r.expansionLocked = t.m_128471_("expansionLocked");
        r.expansionLockUntilMs = t.m_128454_("expansionLockUntilMs"); r.lastActiveMs = t.m_128454_("lastActiveMs");
        return r;
    }

    private static ListTag strSet(Set<String> s) { ListTag l = new ListTag(); for (String x : s) l.add(StringTag.m_129297_(x)); return l; }
    private static ListTag strList(List<String> s) { ListTag l = new ListTag(); for (String x : s) l.add(StringTag.m_129297_(x)); return l; }
    /**
     * Adds to the given set without clearing it; load always passes the new realm's empty sets.
     */
    private static void loadInto(CompoundTag t, String key, Set<String> into) {
        ListTag l = t.m_128437_(key, 8);
        for (int i = 0; i < l.size(); i++) into.add(l.m_128778_(i));
    }
}
