/*
 * Records how a war ended as a Treaty, keeps one per war id in the shared RealmState treaties map,
 * and renders it as a signed written book. issue builds the record from the War and the two
 * realms, prunes old entries, then delivers a copy to each monarch. A monarch found on the server
 * gets the book at once; otherwise the war id is queued in owedTreaties, and onLogin later drains
 * that queue. save and load, and saveAll and loadAll, turn records into NBT compounds with short
 * keys and back.
 */
package com.draroza.realm;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.war.War;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A treaty on record. A war that ends is written down and handed to both
 * monarchs as a signed book: sides, goal, outcome, score and the terms.
 * The terms are the combatants' words; read them as such.
 */
public final class Treaty {

    /**
     * Key of both the treaties map and the owed-delivery queues; loadAll drops any record where it
     * is empty.
     */
    public String warId = "";
    public String attackerId = "";
    public String defenderId = "";
    public String attackerName = "";     // names at signing time — realms dissolve
    public String defenderName = "";
    public String goal = "";
    public String outcome = "";          // "attacker", "defender" or ""
    public String terms = "";            // the peace line, in the combatants' words
    public int score;                    // net war score (positive → in the attacker's favour)
    /**
     * prune compares against this stamp, so how long a record is kept runs from the war's end
     * rather than from when it was filed.
     */
    public long endedMs;
    /**
     * Zero means the day could not be read, and the first page then leaves out the sealed line.
     */
    public long day;                     // signing day, for the pages

    /** Keep the treaty rolls 14 real days. */
    private static final long KEEP_MS = 14L * 24 * 3600_000L;

    /** Draw up and file a treaty for a war that just ended. Issuing again for
     *  the same war replaces the record and delivers it again. */
    public static void issue(MinecraftServer server, RealmState st, War w, String terms, Realm atk, Realm def) {
        // atk and def may be null; a missing side falls back to its realm id for the name and
        // receives no copy.
        if (server == null || st == null || w == null) return;

        Treaty t = new Treaty();
        t.warId = w.id;
        t.attackerId = w.attackerId;
        t.defenderId = w.defenderId;
        t.attackerName = atk != null ? atk.displayName : w.attackerId;
        t.defenderName = def != null ? def.displayName : w.defenderId;
        t.goal = w.goal == null ? "war" : w.goal.label();
        t.outcome = w.outcome == null ? "" : w.outcome;
        t.terms = terms == null ? "" : terms;
        t.score = w.score;
        // A war with no positive end stamp is dated to the moment of issue.
        t.endedMs = w.endMs > 0 ? w.endMs : System.currentTimeMillis();
        try {
            // Whole 24000-unit days, for example 50,000 gives day 2; any failure is swallowed and
            // leaves day at 0.
            t.day = server.m_129783_().m_46468_() / 24000L;
        } catch (Throwable ignored) {
        }

        // A second issue for the same war overwrites the record, so at most one treaty exists per
        // war id.
        st.treaties.put(t.warId, t);             // one paper per war
        // Pruning happens only here, so expired records linger until the next treaty is issued.
        prune(st, System.currentTimeMillis());
        st.m_77762_();

        // Each monarch gets their copy now, or is owed it at next login.
        deliver(server, st, atk == null ? null : atk.monarchUuid, t);
        deliver(server, st, def == null ? null : def.monarchUuid, t);
        Draroza.LOGGER.info("[Draroza] treaty drawn for war {} ({} vs {})",
                t.warId, t.attackerName, t.defenderName);
    }

    private static void deliver(MinecraftServer server, RealmState st, UUID who, Treaty t) {
        if (who == null) return;
        ServerPlayer p = server.m_6846_().m_11259_(who);
        if (p == null) {
            // Only the war id is queued; onLogin resolves it against the treaties map and skips
            // ids whose record is gone by then.
            st.owedTreaties.computeIfAbsent(who, k -> new ArrayList<>()).add(t.warId);
            st.m_77762_();
            return;
        }
        hand(p, t);
    }

    private static void hand(ServerPlayer p, Treaty t) {
        ItemStack book = book(t);
        if (!p.m_150109_().m_36054_(book)) {
            p.m_36176_(book, false);
        }
        p.m_213846_(Component.m_237113_(
                "\u00a76\u270e A treaty has been drawn up and sealed: \u00a7f" + title(t)));
    }

    /** Hand over any treaties signed while this ruler was offline. */
    public static void onLogin(RealmState st, ServerPlayer p) {
        // remove both reads and clears the queue, so a later login does not hand the same books
        // out again.
        List<String> owed = st.owedTreaties.remove(p.m_20148_());
        if (owed == null || owed.isEmpty()) return;
        for (String id : owed) {
            Treaty t = st.treaties.get(id);
            if (t != null) hand(p, t);
        }
        st.m_77762_();
    }

    private static String title(Treaty t) {
        return "Peace of " + t.attackerName + " and " + t.defenderName;
    }

    /** The treaty as a signed written book. */
    public static ItemStack book(Treaty t) {
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        // A longer title keeps its first max-1 characters plus an ellipsis, for example 40
        // characters become 31 plus the ellipsis, 32 in all.
        tag.m_128359_("title", trim(title(t), 32));           // vanilla's 32-char cap
        tag.m_128359_("author", "the Chancery");
        tag.m_128405_("generation", 0);                       // an ORIGINAL — it is signed

        List<String> pages = new ArrayList<>();

        StringBuilder p1 = new StringBuilder();
        p1.append("TREATY\n\n");
        p1.append("Between\n").append(t.attackerName).append("\nand\n").append(t.defenderName).append("\n\n");
        p1.append("Concluding a war of ").append(t.goal).append(".\n\n");
        if (t.day > 0) p1.append("Sealed on day ").append(t.day).append(".");
        pages.add(p1.toString());

        StringBuilder p2 = new StringBuilder();
        p2.append("THE OUTCOME\n\n");
        // An empty or unrecognised outcome falls to the default branch and is written up as a war
        // without a victor.
        switch (t.outcome) {
            case "attacker" -> p2.append(t.attackerName).append(" prevailed.\n\n");
            case "defender" -> p2.append(t.defenderName).append(" held.\n\n");
            default -> p2.append("Neither side prevailed. The war ended without a victor.\n\n");
        }
        // Only non-negative scores get an explicit plus, since a negative int already prints its
        // minus: 5 reads "+5 to the attacker.", 0 reads "+0 — even." and -3 reads "-3 to the
        // defender."
        p2.append("Final reckoning: ").append(t.score >= 0 ? "+" : "").append(t.score);
        p2.append(t.score == 0 ? " — even."
                : (t.score > 0 ? " to the attacker." : " to the defender."));
        pages.add(p2.toString());

        // The terms page is left out entirely when no terms were given.
        if (!t.terms.isEmpty()) {
            pages.add("THE TERMS\n\n" + t.terms);
        }

        pages.add("SIGNED\n\nFor " + t.attackerName + ":\n\n\n_____________\n\n"
                + "For " + t.defenderName + ":\n\n\n_____________");

        ListTag list = new ListTag();
        for (String page : pages) {
            // Each page is stored as a serialized text component, not as raw text.
            list.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237113_(page))));
        }
        tag.m_128365_("pages", list);
        return stack;
    }

    private static String trim(String s, int max) {
        // Assumes max is at least 1.
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    private static void prune(RealmState st, long now) {
        st.treaties.entrySet().removeIf(e -> now - e.getValue().endedMs > KEEP_MS);
    }

    // ---------- NBT ----------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // These short keys must match the ones load reads back.
        t.m_128359_("w", warId);
        t.m_128359_("a", attackerId);
        t.m_128359_("d", defenderId);
        t.m_128359_("an", attackerName);
        t.m_128359_("dn", defenderName);
        t.m_128359_("g", goal);
        t.m_128359_("o", outcome);
        t.m_128359_("tm", terms);
        t.m_128405_("s", score);
        t.m_128356_("e", endedMs);
        t.m_128356_("day", day);
        return t;
    }

    public static Treaty load(CompoundTag t) {
        Treaty x = new Treaty();
        x.warId = t.m_128461_("w");
        x.attackerId = t.m_128461_("a");
        x.defenderId = t.m_128461_("d");
        x.attackerName = t.m_128461_("an");
        x.defenderName = t.m_128461_("dn");
        x.goal = t.m_128461_("g");
        x.outcome = t.m_128461_("o");
        x.terms = t.m_128461_("tm");
        x.score = t.m_128451_("s");
        x.endedMs = t.m_128454_("e");
        x.day = t.m_128454_("day");
        return x;
    }

    public static ListTag saveAll(Map<String, Treaty> all) {
        ListTag out = new ListTag();
        for (Treaty t : all.values()) out.add(t.save());
        return out;
    }

    public static Map<String, Treaty> loadAll(ListTag list) {
        Map<String, Treaty> out = new LinkedHashMap<>();
        for (Tag t : list) {
            // Assumes every element in the list is a compound tag.
            Treaty x = load((CompoundTag) t);
            // Records are keyed by war id again, so if the list holds duplicates the last one
            // wins.
            if (!x.warId.isEmpty()) out.put(x.warId, x);
        }
        return out;
    }
}
