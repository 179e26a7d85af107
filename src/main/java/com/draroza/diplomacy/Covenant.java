/*
 * Keeps named leagues of realms and the commands that change them, each stored in
 * RealmState.covenants under its id. Membership is found by scanning that map with of(), so every
 * command starts by locating the caller's covenant, and founding, inviting and accepting all
 * refuse a realm that of() already places in one. Commands that change state return null on
 * success or a message for the player and call s.m_77762_() afterwards. Leaving, banishing and
 * dissolving call Wars.imposeTruce for the affected pairs, lasting the alliance-break cooling
 * period. save and load turn one covenant into NBT and back; saveAll and loadAll do the whole map.
 */
package com.draroza.diplomacy;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A covenant: a named league of several realms, founded by one realm that
 * invites the others. Persisted in {@code RealmState}.
 */
public final class Covenant {

    /**
     * Key in RealmState.covenants, derived from the name by found; byName also matches it,
     * ignoring case.
     */
    public String id = "";
    public String name = "";
    public String founderRealmId = "";
    /**
     * Realm ids in join order; the founder is added first by found, and save and load keep the
     * order, so roster lines and coolAll pairings follow it.
     */
    public final Set<String> members = new LinkedHashSet<>();
    /** Realms called to join but not yet sworn in. */
    public final Set<String> invites = new LinkedHashSet<>();
    public long foundedMs;

    // ------------------------------------------------------------------- lookups

    /** The covenant a realm belongs to, or null. A realm belongs to at most one. */
    public static Covenant of(RealmState s, String realmId) {
        if (realmId == null || realmId.isEmpty()) {
            return null;
        }
        // Linear scan in map order; the first covenant listing the realm is returned.
        for (Covenant c : s.covenants.values()) {
            if (c.members.contains(realmId)) {
                return c;
            }
        }
        return null;
    }

    /** True when two realms lie under the same covenant's shelter. */
    public static boolean together(RealmState s, String a, String b) {
        // False when a has no covenant; true for a == b whenever a is a member.
        Covenant ca = of(s, a);
        return ca != null && ca.members.contains(b);
    }

    public static Covenant byName(RealmState s, String name) {
        if (name == null) {
            return null;
        }
        for (Covenant c : s.covenants.values()) {
            // Matches either the display name or the id, ignoring case, so "Iron League" and
            // "iron_league" find the same covenant.
            if (c.name.equalsIgnoreCase(name) || c.id.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------- founding

    /**
     * Found a covenant. Its founder is a member and may call in more.
     *
     * @return null on success, otherwise a reason to show the player.
     */
    public static String found(RealmState s, Realm mine, String name) {
        if (of(s, mine.id) != null) {
            return "Your realm already belongs to a covenant.";
        }
        String clean = name == null ? "" : name.trim();
        // Length is counted after trimming: "  ab  " passes as "ab", while "a" or a 33-character
        // name is refused.
        if (clean.length() < 2 || clean.length() > 32) {
            return "A covenant's name must be 2 to 32 characters.";
        }
        if (byName(s, clean) != null) {
            return "There is already a covenant called §e" + clean + "§c.";
        }
        Covenant c = new Covenant();
        // Lowercases and turns each run of characters outside a-z and 0-9 into one underscore:
        // "Iron League!" becomes "iron_league_".
        c.id = clean.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        // A derived id already in use, such as "Iron-League" colliding with an existing "Iron
        // League" that byName did not match, falls back to "covenant_" plus the low 24 bits of
        // System.nanoTime in hex.
        if (c.id.isEmpty() || s.covenants.containsKey(c.id)) {
            c.id = "covenant_" + Long.toHexString(System.nanoTime() & 0xFFFFFFL);
        }
        c.name = clean;
        c.founderRealmId = mine.id;
        c.members.add(mine.id);
        c.foundedMs = System.currentTimeMillis();
        s.covenants.put(c.id, c);
        s.m_77762_();
        Draroza.LOGGER.info("[Draroza] covenant {} founded by {}", c.name, mine.displayName);
        return null;
    }

    /**
     * Call a realm into the covenant. Only the founder calls; the invitee must
     * accept.
     */
    public static String summon(RealmState s, Realm mine, Realm guest) {
        Covenant c = of(s, mine.id);
        if (c == null) {
            return "Your realm belongs to no covenant.";
        }
        if (!c.founderRealmId.equals(mine.id)) {
            return "Only §e" + nameOf(s, c.founderRealmId) + "§c may invite.";
        }
        // Checked ahead of the general covenant test so a current member gets the more specific
        // message.
        if (c.members.contains(guest.id)) {
            return "§e" + guest.displayName + "§c is already in the covenant.";
        }
        if (of(s, guest.id) != null) {
            return "§e" + guest.displayName + "§c already belongs to a covenant.";
        }
        // Set.add returning false is the duplicate-invite check and leaves the set unchanged.
        if (!c.invites.add(guest.id)) {
            return "§e" + guest.displayName + "§c has already been invited.";
        }
        s.m_77762_();
        return null;
    }

    /** Accept a standing invitation. */
    public static String accept(RealmState s, Realm mine, Covenant c) {
        if (c == null) {
            return "No such covenant.";
        }
        if (of(s, mine.id) != null) {
            return "Your realm already belongs to a covenant.";
        }
        // Removing the invite doubles as proof it existed; invites from other covenants stay in
        // their sets, but the of() check makes any later accept of them fail.
        if (!c.invites.remove(mine.id)) {
            return "§e" + c.name + "§c has not invited you.";
        }
        c.members.add(mine.id);
        s.m_77762_();
        return null;
    }

    public static String decline(RealmState s, Realm mine, Covenant c) {
        if (c == null) {
            return "No such covenant.";
        }
        // Needs no covenant check, so a realm already in a covenant can still clear an old invite.
        if (!c.invites.remove(mine.id)) {
            return "§e" + c.name + "§c has not invited you.";
        }
        s.m_77762_();
        return null;
    }

    // ------------------------------------------------------------------- leaving

    /**
     * Imposes a truce, lasting the alliance-break cooling period, between the
     * leaver and each of the others.
     */
    private static void cool(RealmState s, String leaver, Collection<String> others) {
        // The end time is computed once, so every truce from one departure ends at the same
        // moment.
        long until = System.currentTimeMillis() + DrarozaConfig.ALLIANCE_BREAK_COOLING_MS;
        for (String other : others) {
            Wars.imposeTruce(s, leaver, other, until);
        }
    }

    /** Cools every pair of members. Each pairing goes once. */
    private static void coolAll(RealmState s, Collection<String> members) {
        // Copied to a list for index access; with members [A, B, C] it cools A with [B, C], then B
        // with [C], then C with none, giving truces A-B, A-C and B-C.
        List<String> all = new ArrayList<>(members);
        for (int i = 0; i < all.size(); i++) {
            cool(s, all.get(i), all.subList(i + 1, all.size()));
        }
    }

    /** The founder casts a realm out of the covenant. */
    public static String banish(RealmState s, Realm mine, Realm out) {
        Covenant c = of(s, mine.id);
        if (c == null) {
            return "Your realm belongs to no covenant.";
        }
        if (!c.founderRealmId.equals(mine.id)) {
            return "Only the founder may cast a realm out.";
        }
        // The founder's own removal goes through dissolve, which cools every pair rather than a
        // single realm.
        if (out.id.equals(mine.id)) {
            return "Use §f/realm covenant dissolve§c instead.";
        }
        // Removed before cooling so the truces pair the banished realm only with those who remain.
        if (!c.members.remove(out.id)) {
            return "§e" + out.displayName + "§c is not in the covenant.";
        }
        cool(s, out.id, c.members);
        s.m_77762_();
        return null;
    }

    /**
     * Walk away. The founder leaving dissolves the covenant. Leaving imposes a
     * cooling truce between the leaver and the remaining members.
     */
    public static String renounce(RealmState s, Realm mine) {
        Covenant c = of(s, mine.id);
        if (c == null) {
            return "Your realm belongs to no covenant.";
        }
        // A founder leaving behaves like dissolve: truces between every pair of members, founder
        // included, and the covenant with its pending invites is dropped.
        if (c.founderRealmId.equals(mine.id)) {
            coolAll(s, c.members);
            s.covenants.remove(c.id);
            s.m_77762_();
            return null;
        }
        // Removed first so cool does not pair the leaver with itself.
        c.members.remove(mine.id);
        cool(s, mine.id, c.members);
        s.m_77762_();
        return null;
    }

    public static String dissolve(RealmState s, Realm mine) {
        Covenant c = of(s, mine.id);
        if (c == null) {
            return "Your realm belongs to no covenant.";
        }
        if (!c.founderRealmId.equals(mine.id)) {
            return "Only the founder may dissolve it.";
        }
        coolAll(s, c.members);
        s.covenants.remove(c.id);
        s.m_77762_();
        return null;
    }

    // ------------------------------------------------------------------ rallying

    /**
     * The covenant is called to arms. When <em>attacker</em> declares war on
     * <em>attacked</em>, the online players of every other member of
     * <em>attacked</em>'s covenant are told they may answer with
     * {@code /realm war join}.
     */
    public static void rally(MinecraftServer server, RealmState s, Realm attacked, Realm attacker) {
        // Only the attacked realm's covenant is consulted; an attacker's own covenant rallies no
        // one here.
        if (server == null || attacked == null) {
            return;
        }
        Covenant c = of(s, attacked.id);
        if (c == null) {
            return;
        }
        String msg = "§6⚑ §e" + attacker.displayName + "§6 has declared war upon §e"
                + attacked.displayName + "§6, of the §f" + c.name
                + "§6. §7Answer with §f/realm war join§7 if you are called.";
        for (String id : c.members) {
            // The attacker is skipped too, which matters when a covenant member declares war on a
            // fellow member.
            if (id.equals(attacked.id) || id.equals(attacker.id)) {
                continue;
            }
            Realm r = s.realm(id);
            if (r == null) {
                continue;
            }
            for (UUID m : r.members.keySet()) {
                // Realm members the lookup returns null for are skipped, so only those it finds
                // are told.
                ServerPlayer p = server.m_6846_().m_11259_(m);
                if (p != null) {
                    p.m_213846_(Component.m_237113_(msg));
                }
            }
        }
    }

    /** Member names, with the founder marked. */
    public static List<String> roster(RealmState s, Covenant c) {
        List<String> out = new ArrayList<>();
        for (String id : c.members) {
            // The founder gets a star in the gold colour code, others two spaces in grey so the
            // names line up.
            out.add((id.equals(c.founderRealmId) ? "§6✦ " : "§7  ") + nameOf(s, id));
        }
        return out;
    }

    private static String nameOf(RealmState s, String realmId) {
        Realm r = s.realm(realmId);
        // Falls back to the raw id when the realm no longer exists.
        return r != null ? r.displayName : realmId;
    }

    // ---------------------------------------------------------------- persistence

    public CompoundTag save() {
        // Keys are short and must match load; each id is wrapped in a compound under "r" so
        // members and invites share one entry shape.
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("name", name);
        t.m_128359_("f", founderRealmId);
        t.m_128356_("ms", foundedMs);
        ListTag mm = new ListTag();
        for (String m : members) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("r", m);
            mm.add(e);
        }
        t.m_128365_("m", mm);
        ListTag inv = new ListTag();
        for (String m : invites) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("r", m);
            inv.add(e);
        }
        t.m_128365_("i", inv);
        return t;
    }

    public static Covenant load(CompoundTag t) {
        Covenant c = new Covenant();
        c.id = t.m_128461_("id");
        c.name = t.m_128461_("name");
        c.founderRealmId = t.m_128461_("f");
        c.foundedMs = t.m_128454_("ms");
        // 10 is the NBT compound type, matching the entries save writes into both lists.
        for (Tag e : t.m_128437_("m", 10)) {
            c.members.add(((CompoundTag) e).m_128461_("r"));
        }
        for (Tag e : t.m_128437_("i", 10)) {
            c.invites.add(((CompoundTag) e).m_128461_("r"));
        }
        return c;
    }

    public static ListTag saveAll(Map<String, Covenant> all) {
        ListTag out = new ListTag();
        for (Covenant c : all.values()) {
            out.add(c.save());
        }
        return out;
    }

    public static Map<String, Covenant> loadAll(ListTag list) {
        Map<String, Covenant> out = new LinkedHashMap<>();
        for (Tag t : list) {
            Covenant c = load((CompoundTag) t);
            // Entries with an empty id or no members are dropped; a later entry with a duplicate
            // id replaces the earlier one, and the LinkedHashMap keeps saved order for of() scans.
            if (!c.id.isEmpty() && !c.members.isEmpty()) {
                out.put(c.id, c);
            }
        }
        return out;
    }
}
