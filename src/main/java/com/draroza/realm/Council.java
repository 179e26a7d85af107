/*
 * Runs a realm's war council. summon opens a Sitting on the realm. vote records hands until every
 * current councillor has answered. The sitting then rises, either from that last vote, from tick
 * once it closes, or from the next summon, and rise either bars the council for a while or grants
 * a time-limited writ. Declaration code checks the writ with hasWrit and spends it with consume.
 * All state lives in the realm's council and councilBarredUntilMs fields, and every change is
 * followed by the state call so it is kept.
 */
package com.draroza.realm;

import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A would-be war is put to the active members who hold the right to declare war. If they
 * refuse, the council is barred from being summoned again for a while.
 */
public final class Council {

    private Council() {}

    /** One sitting over one goal against one realm. */
    public static final class Sitting {
        /**
         * Holds the target realm's id exactly as given. hasWrit and the summon duplicate check
         * compare it with equals.
         */
        public String targetRealmId = "";
        /**
         * Stored in lower case by summon. Comparisons still ignore case, so a goal typed as
         * "Conquest" matches a sitting stored as "conquest".
         */
        public String goal = "";
        public long openedMs;
        public long closesMs;
        /** Zero until carried; afterwards the time at which the writ lapses. */
        public long writUntilMs;
        /**
         * Linked sets keep the order in which votes arrived and hold each voter at most once. vote
         * removes a voter from both sets before adding, so one UUID never sits in both.
         */
        public final Set<UUID> ayes = new LinkedHashSet<>();
        public final Set<UUID> nays = new LinkedHashSet<>();

        public boolean carried() { return writUntilMs > 0L; }

        /**
         * Writes every field plus both vote sets, so a sitting that is open or carried survives a
         * reload with its tallies intact.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("target", targetRealmId);
            t.m_128359_("goal", goal);
            t.m_128356_("opened", openedMs);
            t.m_128356_("closes", closesMs);
            t.m_128356_("writ", writUntilMs);
            t.m_128365_("ayes", uuids(ayes));
            t.m_128365_("nays", uuids(nays));
            return t;
        }

        public static Sitting load(CompoundTag t) {
            Sitting s = new Sitting();
            s.targetRealmId = t.m_128461_("target");
            s.goal = t.m_128461_("goal");
            s.openedMs = t.m_128454_("opened");
            s.closesMs = t.m_128454_("closes");
            s.writUntilMs = t.m_128454_("writ");
            // 10 = compound tag type
            into(t.m_128437_("ayes", 10), s.ayes);
            into(t.m_128437_("nays", 10), s.nays);
            return s;
        }

        private static ListTag uuids(Set<UUID> from) {
            ListTag l = new ListTag();
            for (UUID u : from) {
                CompoundTag c = new CompoundTag();
                c.m_128362_("u", u);
                l.add(c);
            }
            return l;
        }

        /**
         * Adds each stored UUID back into the target set and skips entries without a "u" value, so
         * the set never receives anything for them.
         */
        private static void into(ListTag l, Set<UUID> to) {
            for (int i = 0; i < l.size(); i++) {
                CompoundTag c = l.m_128728_(i);
                if (c.m_128403_("u")) to.add(c.m_128342_("u"));
            }
        }
    }

    // ---------------------------------------------------------------- standing --

    /** Who may speak for the realm on matters of war: recently seen members who can declare war. */
    public static List<UUID> councillors(Realm r) {
        // Returns an empty list for a null realm, which makes hasCouncil false and lets tell send
        // nothing.
        List<UUID> out = new ArrayList<>();
        if (r == null) return out;
        // The cutoff is now minus the active window in milliseconds. With 14 days, it lies 14 × 24
        // × 3,600,000 = 1,209,600,000 ms back, and members last seen before it get no seat.
        long cutoff = System.currentTimeMillis() - DrarozaConfig.ACTIVE_MEMBER_DAYS * 24L * 3600000L;
        for (Member m : r.members.values()) {
            if (m.uuid == null || m.lastSeenMs < cutoff) continue;
            if (Realms.can(r, m.uuid, Realms.P_DECLARE_WAR)) out.add(m.uuid);
        }
        return out;
    }

    public static boolean hasCouncil(Realm r) {
        // With fewer active holders of the war right than the configured minimum, the realm counts
        // as having no council.
        return councillors(r).size() >= DrarozaConfig.COUNCIL_MIN_SIZE;
    }

    public static long barredMinutes(Realm r, long nowMs) {
        if (r == null || nowMs >= r.councilBarredUntilMs) return 0L;
        // Whole minutes are rounded down but never reported as 0 while the bar holds. With 30 s
        // left, 30,000 / 60,000 = 0 becomes 1, so callers can test for a value above zero.
        return Math.max(1L, (r.councilBarredUntilMs - nowMs) / 60_000L);
    }

    /** Whether a carried assent stands for this precise quarrel and has not lapsed. */
    public static boolean hasWrit(Realm r, String targetId, String goal, long nowMs) {
        // The realm must not be null here. The writ is valid only while it is carried, unexpired,
        // for the same target id and for the same goal ignoring case.
        Sitting s = r.council;
        return s != null && s.carried() && nowMs < s.writUntilMs
                && s.targetRealmId.equals(targetId) && s.goal.equalsIgnoreCase(goal);
    }

    /** Spends the writ by clearing the sitting. */
    public static void consume(RealmState st, Realm r) {
        // Clears whatever sitting exists, open or carried, and leaves any refusal bar untouched.
        if (r.council == null) return;
        r.council = null;
        st.m_77762_();
    }

    // ----------------------------------------------------------------- sitting --

    /**
     * Summon the council over a declaration. Returns a refusal message, or null once a
     * new sitting has been opened. An open sitting on the same quarrel is reported
     * rather than duplicated.
     */
    public static String summon(MinecraftServer server, RealmState st, Realm r, Realm target,
                                String goal, long nowMs) {
        long bar = barredMinutes(r, nowMs);
        if (bar > 0) return "Your council refused this war and will not be recalled for " + bar + " more minute(s).";
        // An open sitting whose time ran out is risen first, so its verdict decides this call. A
        // refusal from that rise sets the bar, and the second check reports it as just refused.
        if (r.council != null && !r.council.carried() && nowMs >= r.council.closesMs) rise(server, st, r, nowMs);
        bar = barredMinutes(r, nowMs);
        if (bar > 0) return "Your council has just refused this war. It will not be recalled for " + bar + " more minute(s).";
        // A carried sitting blocks any new summon, whatever its target, until it is consumed or
        // tick clears it.
        if (r.council != null && r.council.carried())
            return "Your council has assented. Declare again to act on it.";
        Sitting open = r.council;
        if (open != null && !open.carried() && nowMs < open.closesMs) {
            if (open.targetRealmId.equals(target.id) && open.goal.equalsIgnoreCase(goal)) {
                // Time left is rounded down with a floor of 1. With 90 s remaining, 90,000 /
                // 60,000 = 1 minute is shown.
                long mins = Math.max(1L, (open.closesMs - nowMs) / 60_000L);
                return "The council is already sitting on this quarrel — " + mins
                        + " more minute(s). Use §f/realm council info§c to see the standing.";
            }
            return "Your council is already sitting on another quarrel. Let it rise first.";
        }
        Sitting s = new Sitting();
        s.targetRealmId = target.id;
        // Lower-cased with the root locale, so the stored goal does not depend on the server's
        // default locale.
        s.goal = goal.toLowerCase(Locale.ROOT);
        s.openedMs = nowMs;
        s.closesMs = nowMs + DrarozaConfig.COUNCIL_SITTING_MS;
        r.council = s;
        st.m_77762_();
        Chronicle.write(st, Chronicle.WAR, r.id, target.id, r.displayName + " summoned its council over a war of "
                + s.goal + " against " + target.displayName + ".");
        tell(server, r, "§6⚖ §eThe council of " + r.displayName + "§6 is summoned: a war of §f"
                + s.goal + "§6 upon §e" + target.displayName + "§6. Answer with §f/realm council accept§6 or §f/realm council decline§6 — "
                + (DrarozaConfig.COUNCIL_SITTING_MS / 60_000L) + " minutes.");
        // A null return means a new sitting was opened. Every refusal returns a message instead.
        return null;
    }

    /** One hand up or down for the open sitting. */
    public static String vote(MinecraftServer server, RealmState st, Realm r, ServerPlayer voter, boolean aye) {
        // Uses the wall clock rather than a passed time, so a sitting past its close is refused
        // here even if tick has not yet risen it.
        long now = System.currentTimeMillis();
        Sitting s = r.council;
        if (s == null || s.carried() || now >= s.closesMs) return "Your council is not sitting.";
        UUID u = voter.m_20148_();
        // Only the war right is checked, not recent activity. A member outside councillors can
        // therefore vote and still count toward the tally.
        if (!Realms.can(r, u, Realms.P_DECLARE_WAR))
            return "You hold no seat on the war council.";
        s.ayes.remove(u);
        s.nays.remove(u);
        (aye ? s.ayes : s.nays).add(u);
        st.m_77762_();
        Realm target = st.realm(s.targetRealmId);
        tell(server, r, "§6⚖ §f" + voter.m_36316_().getName()
                + (aye ? "§a assents" : "§c refuses") + "§7 — the war upon §f"
                + (target == null ? s.targetRealmId : target.displayName) + "§7 stands §a"
                + s.ayes.size() + "§7 to §c" + s.nays.size() + "§7.");
        // Rises early once the answers reach the number of current councillors. With 3
        // councillors, the third distinct voter closes the sitting. With none, the first vote
        // does.
        if (s.ayes.size() + s.nays.size() >= councillors(r).size()) rise(server, st, r, now);
        return null;
    }

    /**
     * The sitting rises. Silence is not a refusal: the war is refused only when at least
     * two members answered and the nays outnumber the ayes. Otherwise a writ is granted.
     */
    public static void rise(MinecraftServer server, RealmState st, Realm r, long nowMs) {
        Sitting s = r.council;
        if (s == null || s.carried()) return;
        int aye = s.ayes.size();
        int nay = s.nays.size();
        int answered = aye + nay;
        Realm target = st.realm(s.targetRealmId);
        String targetName = target == null ? s.targetRealmId : target.displayName;
        // Needs at least two answers and more nays than ayes. One lone nay, or a 2–2 tie, yields a
        // writ, while 1 aye against 2 nays refuses.
        boolean refused = answered >= 2 && nay > aye;
        if (refused) {
            // A refusal drops the sitting entirely and starts the bar, so summon rejects new
            // attempts until the bar time passes.
            r.council = null;
            r.councilBarredUntilMs = nowMs + DrarozaConfig.COUNCIL_REFUSAL_MS;
            st.m_77762_();
            Chronicle.write(st, Chronicle.DEFIANCE, r.id, s.targetRealmId, "The council of " + r.displayName
                    + " refused a war of " + s.goal + " against " + targetName + " (" + aye + " for, " + nay + " against).");
            tell(server, r, "§c⚖ The council will not have this war — §a" + aye + "§c for, §c"
                    + nay + "§c against. It may not be recalled for §f"
                    + (DrarozaConfig.COUNCIL_REFUSAL_MS / 60_000L) + "§c minutes.");
            return;
        }
        // A non-refusal sets the writ expiry, which makes carried true and starts the time in
        // which the crown may declare.
        s.writUntilMs = nowMs + DrarozaConfig.COUNCIL_WRIT_MS;
        st.m_77762_();
        Chronicle.write(st, Chronicle.WAR, r.id, s.targetRealmId, (answered == 0
                ? "The council of " + r.displayName + " was summoned over " + targetName + " and did not come. The crown may act alone."
                : "The council of " + r.displayName + " assented to a war of " + s.goal + " against " + targetName
                        + " (" + aye + " for, " + nay + " against)."));
        tell(server, r, answered == 0
                ? "§6⚖ The council did not come. The crown may declare alone — §f/realm war declare "
                        + s.targetRealmId + " " + s.goal + "§6, within §f" + (DrarozaConfig.COUNCIL_WRIT_MS / 60_000L) + "§6 minutes."
                : "§a⚖ The council assents — §a" + aye + "§7 to §c" + nay + "§a. The crown may declare within §f"
                        + (DrarozaConfig.COUNCIL_WRIT_MS / 60_000L) + "§a minutes.");
    }

    /** Rise sittings whose hour has come, and lapse writs the crown never used. */
    public static void tick(MinecraftServer server, RealmState st, long nowMs) {
        // Due sittings are gathered first and risen after the scan, so rise's changes to the state
        // happen outside the iteration over the realms map.
        List<Realm> rising = null;
        for (Realm r : st.realms.values()) {
            Sitting s = r.council;
            if (s == null) continue;
            if (!s.carried() && nowMs >= s.closesMs) {
                if (rising == null) rising = new ArrayList<>();
                rising.add(r);
            } else if (s.carried() && nowMs >= s.writUntilMs) {
                // A writ that lapsed unused is dropped silently, without a chronicle entry or
                // message.
                r.council = null;
                st.m_77762_();
            }
        }
        if (rising != null) for (Realm r : rising) rise(server, st, r, nowMs);
    }

    /** The standing read aloud: who sits, what they weigh, when they rise. */
    public static List<String> standing(RealmState st, Realm r, long nowMs) {
        List<String> out = new ArrayList<>();
        List<UUID> seats = councillors(r);
        // The seat count shown is the live councillors list, and the note about the minimum
        // matches the condition hasCouncil uses.
        out.add("§6⚖ The council of §e" + r.displayName + "§7 — §f" + seats.size() + "§7 seat(s)"
                + (seats.size() < DrarozaConfig.COUNCIL_MIN_SIZE
                ? " §8(fewer than " + DrarozaConfig.COUNCIL_MIN_SIZE + "; the crown declares alone)" : ""));
        Sitting s = r.council;
        if (s == null) {
            if (nowMs < r.councilBarredUntilMs)
                out.add("§cThe council refused the last quarrel and cannot be recalled for §f"
                        + ((r.councilBarredUntilMs - nowMs) / 60_000L) + "§c minute(s).");
            else out.add("§7No sitting.");
            return out;
        }
        Realm target = st.realm(s.targetRealmId);
        String targetName = target == null ? s.targetRealmId : target.displayName;
        if (s.carried()) {
            out.add("§aThe council has approved§7 a war of §f" + s.goal + "§7 upon §f" + targetName
                    + "§7 — §f" + Math.max(0L, (s.writUntilMs - nowMs) / 60_000L) + "§7 minute(s) to declare.");
        } else {
            out.add("§7Sitting on a war of §f" + s.goal + "§7 upon §f" + targetName + "§7 — §f"
                    + Math.max(0L, (s.closesMs - nowMs) / 60_000L) + "§7 minute(s) left.");
            out.add("§7For: §a" + s.ayes.size() + "§7  Against: §c" + s.nays.size()
                    + "§7  Silent: §f" + Math.max(0, seats.size() - s.ayes.size() - s.nays.size()));
        }
        return out;
    }

    /**
     * Sends only to councillors who are currently online. With a null server nothing is sent, and
     * state changes made by the caller still stand.
     */
    private static void tell(MinecraftServer server, Realm r, String msg) {
        if (server == null) return;
        Component c = Component.m_237113_(msg);
        for (UUID u : councillors(r)) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) p.m_213846_(c);
        }
    }
}
