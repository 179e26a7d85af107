/*
 * Keeps one written book per era that the ruling era has climbed past, builds each from the realm
 * chronicle, and hands the books out to players. ageTurned records when each era began in starts,
 * and on a real climb binds the era just left into a Book appended to books. catchUp then gives
 * every online player the books at or after their count in handed. The same catch-up runs on login
 * and respawn. All three collections are saved and restored through the saved-data methods below,
 * and every change to them marks the data changed.
 */
package com.draroza.world;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Realm;
import com.draroza.realm.Standings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each age is bound into a written book. When the ruling era climbs, the
 * events it contained are gathered from the world chronicle into one
 * tome, and every player receives a copy.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class AgeChronicle extends SavedData {

    public static final String DATA_NAME = "draroza_age_chronicle";

    /** Minecraft wraps a book's text at this line width. */
    private static final int LINE_CHARS = 16;
    /** Lines a written book shows on one page. */
    private static final int PAGE_LINES = 13;
    /** Longest deed recorded whole. */
    private static final int DEED_CHARS = 189;
    private static final int MAX_PAGES = 100;
    private static final long DAY_MS = 86_400_000L;

    /** eraName -> when that era began (ms), for the eras still unwritten. */
    private final Map<String, Long> starts = new HashMap<>();
    /** One book per era that has turned. */
    private final List<Book> books = new ArrayList<>();
    /** How many books each player already holds — only the missing are given. */
    private final Map<UUID, Integer> handed = new HashMap<>();

    private record Book(String era, String title, List<String> pages) {}

    public static AgeChronicle get(MinecraftServer server) {
        // Fetches the shared instance from the server's saved-data store, reading it with load or
        // creating an empty one, so every caller works on the same state.
        return server.m_129783_().m_8895_()
                .m_164861_(AgeChronicle::load, AgeChronicle::new, DATA_NAME);
    }

    /** The ruling era has turned: bind the chronicle just written. */
    static void ageTurned(MinecraftServer server, Eras.Era from, Eras.Era to) {
        AgeChronicle ac = get(server);
        long now = System.currentTimeMillis();
        // Read before the stale starts are pruned; 0 means the era's start was never recorded, and
        // bind then falls back to the first chronicle entry.
        long since = ac.starts.getOrDefault(from.name(), 0L);
        // Starts above the new era (or of unknown eras) are stale.
        ac.starts.keySet().removeIf(k -> {
            try {
                // For example, on a fall to an era, starts recorded for every higher era are
                // dropped, so a later climb records them afresh.
                return Eras.Era.valueOf(k).ordinal() > to.ordinal();
            } catch (IllegalArgumentException e) {
                return true;
            }
        });
        // putIfAbsent keeps an earlier start for the target era, such as when the era falls back
        // to one still recorded.
        ac.starts.putIfAbsent(to.name(), now);
        ac.m_77762_();

        // Only a real climb is an age being bound. Any fall simply resets.
        if (from == Eras.Era.OFF || to == Eras.Era.OFF
                || to.ordinal() <= from.ordinal()) return;
        // A Book matching the era name blocks binding, so leaving the same era a second time binds
        // nothing new.
        for (Book had : ac.books) if (had.era.equals(from.name())) return; // once per age

        Book b = bind(RealmState.get(server), from, since, now);
        ac.books.add(b);
        Draroza.LOGGER.info("[Draroza] bound '{}' ({} pages)", b.title, b.pages.size());

        // Books are only ever appended, so each player's handed count acts as an index into books.
        for (ServerPlayer p : server.m_6846_().m_11314_()) ac.catchUp(p);
    }

    /** A new arrival gets the whole library of ages they never lived. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.m_20194_() != null) {
            // Any failure is logged rather than thrown, so the login event itself is unaffected.
            try { get(p.m_20194_()).catchUp(p); }
            catch (Throwable t) { Draroza.LOGGER.warn("[Draroza] age chronicle on login failed: {}", t.toString()); }
        }
    }

    /** Respawning players are handed any chronicle they missed. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.m_20194_() != null) {
            try { get(p.m_20194_()).catchUp(p); }
            catch (Throwable t) { Draroza.LOGGER.warn("[Draroza] age chronicle on respawn failed: {}", t.toString()); }
        }
    }

    /** Hands a living player every chronicle they do not yet hold; what does not fit is dropped. */
    private void catchUp(ServerPlayer p) {
        // A player who is not alive is skipped without updating handed, so the respawn handler can
        // deliver the books later.
        if (!p.m_6084_()) return;
        int had = handed.getOrDefault(p.m_20148_(), 0);
        if (had >= books.size()) return;
        for (int i = had; i < books.size(); i++) {
            ItemStack book = item(books.get(i));
            // A book that the inventory will not take is dropped by the player instead.
            if (!p.m_150109_().m_36054_(book)) p.m_36176_(book, false);
            p.m_213846_(Component.m_237113_("§6📜 The heralds hand you §e" + books.get(i).title + "§6."));
        }
        // Records the full count even when books were dropped rather than stored, so they are not
        // handed out again.
        handed.put(p.m_20148_(), books.size());
        m_77762_();
    }

    // ---- building a book from the chronicle ----

    private static Book bind(RealmState st, Eras.Era era, long since, long until) {
        List<Chronicle.Entry> deeds = new ArrayList<>();
        // Both bounds are inclusive, so an entry stamped exactly at the turn falls into the age
        // being closed.
        long start = since > 0 ? since : (st.chronicle.isEmpty() ? until : st.chronicle.get(0).ms());
        for (Chronicle.Entry e : st.chronicle) {
            if (e.ms() >= start && e.ms() <= until) deeds.add(e);
        }
        int risen = 0, fallen = 0, war = 0, oaths = 0, broken = 0;
        for (Chronicle.Entry e : deeds) {
            switch (e.kind()) {
                case "rise" -> risen++;
                case "fall" -> fallen++;
                case "war" -> war++;
                case "oath" -> oaths++;
                case "breach" -> broken++;
                default -> {}
            }
        }
        // Ceiling division: 1.5 days elapsed gives (1.5 + 1 day − 1 ms) / 1 day = 2 days, and zero
        // elapsed is raised to 1.
        long days = Math.max(1, (until - start + DAY_MS - 1) / DAY_MS);
        String name = era.title.startsWith("The ") ? era.title.substring(4) : era.title;
        String title = trim("Chronicle of the " + name, 32);

        List<String> pages = new ArrayList<>();
        // Page 1 — the age itself.
        pages.add("THE CHRONICLE OF\n" + era.title.toUpperCase(Locale.ROOT) + "\n\n"
                + days + (days == 1 ? " day" : " days") + " of the realms\n\n"
                + "Risings: " + risen + "\n"
                + "Falls: " + fallen + "\n"
                + "Deeds of war: " + war + "\n"
                + "Oaths: " + oaths + "\n"
                + "Faith broken: " + broken + "\n\n"
                + "Set down by the heralds.");

        // Page 2 — the might table: who stood high when the age turned.
        List<Realm> realms = new ArrayList<>(st.realms.values());
        // The ranking is by Standings.might, highest first, and the page lists at most the top
        // five.
        realms.sort(Comparator.comparingInt((Realm r) -> Standings.might(st, r)).reversed());
        StringBuilder roll = new StringBuilder("THE MIGHTIEST\nat the age's close\n\n");
        for (int i = 0; i < Math.min(5, realms.size()); i++) {
            roll.append(i + 1).append(". ").append(realms.get(i).displayName)
                    .append(" (").append(Standings.might(st, realms.get(i))).append(")\n");
        }
        if (realms.isEmpty()) roll.append("No realm stood.");
        pages.add(roll.toString());

        // The deeds themselves, in order, never split across a page.
        if (deeds.isEmpty()) {
            pages.add("THE DEEDS\n\nThe age passed quietly. Nothing was set down.");
            return new Book(era.name(), title, pages);
        }
        StringBuilder page = new StringBuilder("THE DEEDS\n\n");
        for (int i = 0; i < deeds.size(); i++) {
            Chronicle.Entry e = deeds.get(i);
            // Days count from 1, so an entry 30 hours after start reads "Day 2".
            long day = (e.ms() - start) / DAY_MS + 1;
            String line = "Day " + day + ": " + e.text();
            // A deed over 189 characters is cut to 189 characters and given "...", making it 192
            // characters long.
            if (line.length() > DEED_CHARS) line = line.substring(0, DEED_CHARS) + "...";
            line = line + "\n\n";
            // The page text always ends in a newline, and the empty paragraph after that newline
            // is not a shown line, so it is not counted.
            if (lines(page + line) - 1 > PAGE_LINES) {
                pages.add(page.toString().stripTrailing());
                page = new StringBuilder();
                // When the page count reaches 99, the rest of the deeds, including the current
                // one, are summed up on one last page, so a book never holds more than 100 pages.
                if (pages.size() >= MAX_PAGES - 1) {
                    page.append("...and ").append(deeds.size() - i)
                            .append(" deeds more, which the heralds could not fit.");
                    break;
                }
            }
            // After a flush, the deed that overflowed opens the new page, so a deed is never split
            // across two pages.
            page.append(line);
        }
        if (!page.isEmpty()) pages.add(page.toString().stripTrailing());
        return new Book(era.name(), title, pages);
    }

    /** Wrapped lines a page will occupy at Minecraft's book width. */
    private static int lines(String text) {
        int n = 0;
        // The -1 limit keeps trailing empty strings, so each blank line counts as one line: "Day
        // 1: x\n\n" splits into three parts and counts 3 lines.
        for (String para : text.split("\n", -1)) {
            // A 20-character paragraph takes (20 + 15) / 16 = 2 lines.
            n += Math.max(1, (para.length() + LINE_CHARS - 1) / LINE_CHARS);
        }
        return n;
    }

    private static ItemStack item(Book b) {
        ItemStack st = new ItemStack(Items.f_42615_);
        CompoundTag tag = st.m_41784_();
        tag.m_128359_("title", b.title);
        tag.m_128359_("author", "The Heralds");
        tag.m_128405_("generation", 0);
        ListTag list = new ListTag();
        for (String page : b.pages) {
            // The stored page text is plain; each page is turned into a serialized text component
            // only when a book item is made.
            list.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(page))));
        }
        tag.m_128365_("pages", list);
        return st;
    }

    private static String trim(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    // ---- persistence ----

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag sv = new CompoundTag();
        // Each era start is stored under its era name.
        for (Map.Entry<String, Long> e : starts.entrySet()) sv.m_128356_(e.getKey(), e.getValue());
        tag.m_128365_("starts", sv);
        ListTag bl = new ListTag();
        for (Book b : books) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("era", b.era);
            t.m_128359_("title", b.title);
            ListTag pl = new ListTag();
            // Pages are saved as raw text, matching what load reads back with m_7916_.
            for (String p : b.pages) pl.add(StringTag.m_129297_(p));
            t.m_128365_("pages", pl);
            bl.add(t);
        }
        tag.m_128365_("books", bl);
        CompoundTag h = new CompoundTag();
        for (Map.Entry<UUID, Integer> e : handed.entrySet()) h.m_128405_(e.getKey().toString(), e.getValue());
        tag.m_128365_("handed", h);
        return tag;
    }

    public static AgeChronicle load(CompoundTag tag) {
        AgeChronicle ac = new AgeChronicle();
        CompoundTag sv = tag.m_128469_("starts");
        for (String k : sv.m_128431_()) ac.starts.put(k, sv.m_128454_(k));
        for (Tag e : tag.m_128437_("books", 10)) {
            CompoundTag t = (CompoundTag) e;
            List<String> pages = new ArrayList<>();
            // Only the book's era, title and pages are restored; nothing beyond what was saved is
            // rebuilt.
            for (Tag p : t.m_128437_("pages", 8)) pages.add(p.m_7916_());
            ac.books.add(new Book(t.m_128461_("era"), t.m_128461_("title"), pages));
        }
        CompoundTag h = tag.m_128469_("handed");
        for (String k : h.m_128431_()) {
            // Keys that do not parse as a UUID are skipped, and the rest of the data still loads.
            try { ac.handed.put(UUID.fromString(k), h.m_128451_(k)); }
            catch (IllegalArgumentException ignored) {}
        }
        return ac;
    }
}
