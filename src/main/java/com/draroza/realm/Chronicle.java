package com.draroza.realm;

import com.draroza.core.News;
import com.draroza.core.RealmState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The realm story -- what happened, and who did it.
 *
 * News is gone in an instant; the chronicle is how a realm REMEMBERS: a bounded
 * list of entries, kept in the saved state, that players can read back.
 */
public final class Chronicle {

    /** Newest kept; older is dropped. */
    public static final int MAX = 400;

    // Kinds. Each picks the line's colour and its proclaim title.
    public static final String RISE = "rise";
    public static final String OATH = "oath";
    public static final String DEFIANCE = "defiance";
    public static final String BREACH = "breach";
    public static final String WAR = "war";
    public static final String FALL = "fall";
    public static final String DECREE = "decree";

    private Chronicle() {}

    /** One chronicle entry. */
    public record Entry(long ms, String kind, String realmId, String otherId, String text) {
        /** Save to NBT. */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("ms", ms);
            t.m_128359_("kind", kind);
            // Null ids are stored as empty strings, so the saved tags never hold null.
            t.m_128359_("realmId", realmId == null ? "" : realmId);
            t.m_128359_("otherId", otherId == null ? "" : otherId);
            t.m_128359_("text", text == null ? "" : text);
            return t;
        }

        /** Read from NBT. */
        static Entry load(CompoundTag t) {
            return new Entry(t.m_128454_("ms"), t.m_128461_("kind"), t.m_128461_("realmId"),
                    t.m_128461_("otherId"), t.m_128461_("text"));
        }

        /** True if this page involves the given realm. */
        public boolean concerns(String id) {
            // A null id never matches. Written entries store missing ids as "", but read() never
            // asks about an empty id.
            return id != null && (id.equals(realmId) || id.equals(otherId));
        }

        /** The colour code an entry is printed in. */
        public String colour() {
            switch (kind) {
                case BREACH:   return "\u00a7c"; // red
                case WAR:      return "\u00a76"; // gold
                case FALL:     return "\u00a78"; // dark grey
                case OATH:     return "\u00a7a"; // green
                // RISE and any unknown kind fall through to grey.
                case DEFIANCE: return "\u00a7f";
                case DECREE:   return "\u00a7e";
                default:       return "\u00a77";
            }
        }
    }

    /** Record one deed in the chronicle. Empty text is ignored. */
    public static void write(RealmState st, String kind, String realmId, String otherId, String text) {
        // Nothing is written, and nothing is marked dirty, for a missing state or empty text.
        if (st == null || text == null || text.isEmpty()) return;
        st.chronicle.add(new Entry(System.currentTimeMillis(), kind, realmId == null ? "" : realmId,
                otherId == null ? "" : otherId, text));
        while (st.chronicle.size() > MAX) st.chronicle.remove(0);
        st.setDirtySoft();
    }

    /** Record a deed with one realm. */
    public static void write(RealmState st, String kind, String realmId, String text) {
        write(st, kind, realmId, null, text);
    }

    /** Write a deed to the chronicle and broadcast it as history news. */
    public static void proclaim(RealmState st, String kind, String realmId, String otherId, String text) {
        write(st, kind, realmId, otherId, text);
        // write already ignores empty text, and this also stops an empty broadcast.
        if (text == null || text.isEmpty()) return;
        String title;
        int color;
        switch (kind) {
            case OATH:     title = "\u269c  An Oath";       color = 0x3498DB; break;
            case DEFIANCE: title = "\u2694  Defiance";       color = 0xC03F31; break;
            case BREACH:   title = "\u26a0  Faith Broken";   color = 0x333333; break;
            case WAR:      title = "\u2694  To Arms";        color = 0xC03F31; break;
            case FALL:     title = "\u2620  A Fall";         color = 0x333333; break;
            case RISE:     title = "\u2726  A Rise";         color = 0xF1C40F; break;
            case DECREE:   title = "\ud83d\udcdc  A Royal Decree"; color = 0x57F287; break;
            default:       title = "\u2726  The Chronicle";  color = 0x95A5A6; break;
        }
        News.history(title, text, color);
    }

    /** Proclaim a deed with one realm. */
    public static void proclaim(RealmState st, String kind, String realmId, String text) {
        proclaim(st, kind, realmId, null, text);
    }

    /** All pages, newest first, optionally only those involving one realm. */
    public static List<Entry> read(RealmState st, String realmId) {
        List<Entry> out = new ArrayList<>();
        if (st == null) return out;
        // Walking backwards returns the newest first without sorting.
        for (int i = st.chronicle.size() - 1; i >= 0; i--) {
            Entry e = st.chronicle.get(i);
            // A null or empty realmId returns every page.
            if (realmId == null || realmId.isEmpty() || e.concerns(realmId)) out.add(e);
        }
        return out;
    }

    /** Serialise entries to save NBT. */
    public static ListTag save(List<Entry> entries) {
        ListTag l = new ListTag();
        for (Entry e : entries) l.add(e.save());
        return l;
    }

    /** Read entries from save NBT, clamped to {@code MAX}. */
    public static void load(ListTag l, List<Entry> into) {
        into.clear();
        for (int i = 0; i < l.size(); i++) into.add(Entry.load(l.m_128728_(i)));
        while (into.size() > MAX) into.remove(0);
    }

    /** A page's age, as a short phrase ("3d ago"). */
    public static String ago(long ms, long nowMs) {
        // A timestamp in the future clamps to 0 and reads as "just now".
        long d = Math.max(0, nowMs - ms);
        long min = d / 60_000L;
        if (min < 2)  return "just now";
        if (min < 60) return min + "m ago";
        // For example, 90 minutes gives "1h ago", and 3000 minutes is 50 hours, which gives "2d
        // ago".
        long h = min / 60;
        if (h < 24)   return h + "h ago";
        return (h / 24) + "d ago";
    }
}
