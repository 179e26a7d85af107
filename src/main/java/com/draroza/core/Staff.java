/*
 * Keeps the server's moderation record (staff registry, mutes, warnings and a capped report log)
 * as saved data built by load and written by m_7176_, and enforces mutes through event handlers.
 * Each mute is held twice: in the per-world mutes map and in the static MUTED_UNTIL mirror. mute
 * and unmute update both, and onServerStarted rebuilds the mirror from the map. The chat, command
 * and voice checks decide by the mirror through mutedUntil. Expiry is judged by comparing the
 * stored time with the clock on each read. Login shows each player their mute and unseen warnings,
 * and shows moderators counts of pending flags and recent reports.
 */
package com.draroza.core;

import com.draroza.Draroza;
import com.draroza.realm.Flags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Who may moderate, who is muted and for how long, who has been warned, what players have
 * reported, and the chat filter that keeps muted players quiet.
 *
 * A mute is an expiry, not a counter. A mute whose time has come is simply gone the next time
 * someone looks; there is no timer that has to be running to undo it.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Staff extends SavedData {

    /**
     * The name get passes when looking the record up; a different value would not find a record
     * stored under this one.
     */
    public static final String DATA_NAME = "draroza_staff";
    /** The mute that does not lift itself. */
    public static final long FOREVER = Long.MAX_VALUE;

    /** Reports kept before the oldest is discarded. */
    static final int REPORTS_KEPT = 50;
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000; onLogin counts reports newer than
     * now minus this.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * until is an epoch-millisecond expiry or FOREVER; reason and by may be null in memory but are
     * written as empty strings.
     */
    static final class Mute {
        long until;
        String reason;
        String by;
    }

    /**
     * seen is set when the warning is shown at login, so each is delivered once; warn may also
     * create one already seen.
     */
    static final class Warning {
        long at;
        String reason;
        String by;
        boolean seen;
    }

    static final class Report {
        long at;
        /** Who reported. */
        String by;
        /** Where it happened. */
        String where;
        String text;
    }

    /**
     * Keyed by player id; the value is a display name written to disk, and only the key decides
     * isAdmin.
     */
    final Map<UUID, String> admins = new HashMap<>();
    /**
     * The saved mutes; an expired entry stays here until unmute or the next load drops it.
     */
    final Map<UUID, Mute> mutes = new HashMap<>();
    /**
     * Warnings per player in the order issued; nothing here removes them.
     */
    final Map<UUID, List<Warning>> warnings = new HashMap<>();
    /**
     * Oldest first; report trims from the front to keep REPORTS_KEPT.
     */
    final List<Report> reports = new ArrayList<>();

    /** Mirror of {@link #mutes}: mute expiry per player, for the chat and voice filters. */
    private static final Map<UUID, Long> MUTED_UNTIL = new ConcurrentHashMap<>();

    /**
     * Passes load and the constructor as the two ways to build the record under DATA_NAME; each
     * call repeats the lookup.
     */
    public static Staff get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(Staff::load, Staff::new, DATA_NAME);
    }

    // ---------------------------------------------------------------------------------------------
    // Authority — one answer, asked by everyone.
    // ---------------------------------------------------------------------------------------------

    /** Registered staff. */
    public static boolean isAdmin(final MinecraftServer server, final UUID id) {
        // A null server or id answers false before any lookup, so callers need not check either.
        return server != null && id != null && get(server).admins.containsKey(id);
    }

    /** Op-2, or registered as staff. */
    public static boolean canModerate(final ServerPlayer p) {
        // Either the level-2 check passes or the player's id is registered in admins; null answers
        // false.
        return p != null && (p.m_20310_(2) || isAdmin(p.f_8924_, p.m_20148_()));
    }

    /**
     * A source that is not a player can pass only through the level check, never the registry.
     */
    public static boolean canModerate(final CommandSourceStack src) {
        if (src.m_6761_(2)) return true;
        return src.m_81373_() instanceof ServerPlayer p && isAdmin(src.m_81377_(), p.m_20148_());
    }

    /** Every moderator online except {@code except}, who knows already. */
    public static void tellStaff(final MinecraftServer server, final String line, final ServerPlayer except) {
        // Sends plain text to each online player who passes canModerate, skipping except by
        // identity; a null except skips nobody.
        for (final ServerPlayer p : server.m_6846_().m_11314_())
            if (p != except && canModerate(p)) p.m_213846_(Component.m_237113_(line));
    }

    /**
     * True only for a new id; re-adding updates the stored name and is still marked as a change.
     */
    boolean addAdmin(final UUID id, final String name) {
        final boolean added = admins.put(id, name) == null;
        m_77762_();
        return added;
    }

    /**
     * Marked as a change only when an entry was actually removed.
     */
    boolean removeAdmin(final UUID id) {
        final boolean removed = admins.remove(id) != null;
        if (removed) m_77762_();
        return removed;
    }

    // ---------------------------------------------------------------------------------------------
    // Mutes
    // ---------------------------------------------------------------------------------------------

    /** When a player's mute runs out, or 0 if they may speak. */
    public static long mutedUntil(final UUID id) {
        // Example: with until = now + 5000 this returns until; five seconds later it returns 0,
        // while the entry stays in the mirror.
        final Long until = id == null ? null : MUTED_UNTIL.get(id);
        if (until == null) return 0L;
        if (until != FOREVER && until <= System.currentTimeMillis()) return 0L;
        return until;
    }

    /**
     * Replaces any earlier mute for the id. Writing both maps lets the filters see it at once; a
     * past until is stored as given and reads as not muted.
     */
    void mute(final UUID id, final long until, final String reason, final String by) {
        final Mute m = new Mute();
        m.until = until;
        m.reason = reason;
        m.by = by;
        mutes.put(id, m);
        MUTED_UNTIL.put(id, until);
        m_77762_();
    }

    /**
     * The mirror is cleared even when the saved map holds nothing, so a stray mirror entry is
     * dropped too.
     */
    boolean unmute(final UUID id) {
        MUTED_UNTIL.remove(id);
        final boolean had = mutes.remove(id) != null;
        if (had) m_77762_();
        return had;
    }

    /**
     * Same expiry rule as mutedUntil, but on the saved map; refuseIfMuted uses it only for the
     * reason text.
     */
    Mute muteOf(final UUID id) {
        final Mute m = mutes.get(id);
        return m != null && (m.until == FOREVER || m.until > System.currentTimeMillis()) ? m : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Warnings — kept, and shown on the next login
    // ---------------------------------------------------------------------------------------------

    void warn(final UUID id, final String reason, final String by, final boolean seen) {
        final Warning w = new Warning();
        w.at = System.currentTimeMillis();
        w.reason = reason;
        w.by = by;
        w.seen = seen;
        // The per-player list is created on the first warning.
        warnings.computeIfAbsent(id, k -> new ArrayList<>()).add(w);
        m_77762_();
    }

    /**
     * Returns the stored list itself, so changes to it change the record; an unknown id gets an
     * immutable empty list.
     */
    List<Warning> warningsOf(final UUID id) {
        return warnings.getOrDefault(id, List.of());
    }

    // ---------------------------------------------------------------------------------------------
    // Reports
    // ---------------------------------------------------------------------------------------------

    void report(final String by, final String where, final String text) {
        final Report r = new Report();
        r.at = System.currentTimeMillis();
        r.by = by;
        r.where = where;
        r.text = text;
        reports.add(r);
        while (reports.size() > REPORTS_KEPT) reports.remove(0);
        m_77762_();
    }

    int reportsSince(final long t) {
        int n = 0;
        // Counts only reports strictly after t, scanning the whole list.
        for (final Report r : reports) if (r.at > t) n++;
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------------

    static String left(final long until) {
        // FOREVER is handled before the subtraction, which would otherwise yield an enormous span.
        if (until == FOREVER) return "until an admin lifts it";
        return "for " + span(until - System.currentTimeMillis());
    }

    static String span(final long ms) {
        // Rounds down to whole minutes, and negative input becomes 0. Example: 90,061,000 ms is
        // 1501 minutes, so d=1, h=25%24=1 and mi=1, giving "1d 1h"; minutes are not shown once
        // days are.
        final long m = Math.max(0, ms) / 60_000;
        final long d = m / 1440, h = (m / 60) % 24, mi = m % 60;
        if (d > 0) return d + "d" + (h > 0 ? " " + h + "h" : "");
        if (h > 0) return h + "h" + (mi > 0 ? " " + mi + "m" : "");
        // Under 60 seconds, including expired or negative spans, reads "under a minute".
        return mi > 0 ? mi + "m" : "under a minute";
    }

    // ---------------------------------------------------------------------------------------------
    // The filter
    // ---------------------------------------------------------------------------------------------

    private static boolean refuseIfMuted(final ServerPlayer p) {
        // The mirror decides whether to refuse. If the saved map has no live mute, the message is
        // still sent, just without a reason.
        final long until = mutedUntil(p.m_20148_());
        if (until == 0) return false;
        final Mute m = get(p.f_8924_).muteOf(p.m_20148_());
        // §c and §7 are formatting codes that colour the text; the reason is added only when it is
        // neither null nor empty.
        p.m_213846_(Component.m_237113_("§cYou are muted " + left(until)
                + (m != null && m.reason != null && !m.reason.isEmpty() ? "§7 (" + m.reason + ")" : "") + "."));
        return true;
    }

    /**
     * HIGHEST priority so the cancel happens before lower-priority listeners see the message.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChat(final ServerChatEvent event) {
        final ServerPlayer p = event.getPlayer();
        if (p != null && refuseIfMuted(p)) event.setCanceled(true);
    }

    /**
     * Talking is not only {@link ServerChatEvent}: private messages, team messages and broadcasts
     * are commands. A muted player may not issue a command that speaks to others.
     */
    private static final Set<String> SPEECH = Set.of(
            "msg", "tell", "w", "whisper", "me",
            "teammsg", "tm",
            "shout", "s", "yell", "y");

    /** Subcommand words that broadcast. */
    private static final Set<String> BROADCASTS = Set.of("proclaim", "covenant", "rename");

    /**
     * HIGHEST priority for the same reason as onChat: the command is cancelled before
     * lower-priority listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(final CommandEvent event) {
        final CommandSourceStack src = event.getParseResults().getContext().getSource();
        // Only commands from a player are filtered; any other source passes through.
        if (!(src.m_81373_() instanceof final ServerPlayer p)) return;
        // Unmuted players return here before any text is parsed.
        if (mutedUntil(p.m_20148_()) == 0) return;
        final String raw = event.getParseResults().getReader().getString().trim();
        final String body = raw.startsWith("/") ? raw.substring(1) : raw;
        // Example: "/Msg Bob hi" becomes "msg bob hi" and splits into ["msg", "bob", "hi"].
        final String[] words = body.toLowerCase(Locale.ROOT).split("\\s+");
        // Reports and messages to the staff always get through, even when muted.
        final boolean free = words.length > 0 && (words[0].equals("report") || words[0].equals("staff") || words[0].equals("wsstaff"));
        if (free) return;
        // A broadcast word may come after the command name, so look at the next few words too.
        boolean speech = words.length > 0 && SPEECH.contains(words[0]);
        // Example: for "realm x proclaim hi", indices 1 to 3 are checked and "proclaim" at index 2
        // matches; a broadcast word at index 4 or later is not checked.
        for (int i = 1; i < Math.min(words.length, 4) && !speech; i++) speech = BROADCASTS.contains(words[i]);
        // refuseIfMuted checks the mute again and sends the player the refusal text.
        if (speech && refuseIfMuted(p)) event.setCanceled(true);
    }

    // ---------------------------------------------------------------------------------------------
    // Login preamble — the staff sees the queue, and a warning is read, once
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer p)) return;
        final Staff s = get(p.f_8924_);

        // The login notice gives the remaining time but not the reason.
        final long until = mutedUntil(p.m_20148_());
        if (until != 0) p.m_213846_(Component.m_237113_("§cYou are muted " + left(until) + "."));

        // Null when the player has never been warned.
        final List<Warning> ws = s.warnings.get(p.m_20148_());
        if (ws != null) {
            boolean changed = false;
            for (final Warning w : ws) {
                if (w.seen) continue;
                p.m_213846_(Component.m_237113_("§c⚠ Warning from staff: §f" + w.reason));
                w.seen = true;
                changed = true;
            }
            // Marked as a change only when at least one warning was shown, so a login with nothing
            // new changes nothing.
            if (changed) s.m_77762_();
        }

        if (canModerate(p)) {
            // Each count's clause is left out of the greeting when the count is zero.
            final int flags = Flags.get(p.f_8924_).pendingCount();
            final int reports = s.reportsSince(System.currentTimeMillis() - DAY);
            p.m_213846_(Component.m_237113_("§d[Staff] §7You keep order here: §f/staff§7 lists what you can do."
                    + (flags > 0 ? " §6" + flags + " flag(s) await review: §f/staff flag review§6." : "")
                    + (reports > 0 ? " §6" + reports + " report(s) in the last day: §f/staff reports§6." : "")));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Load / save
    // ---------------------------------------------------------------------------------------------

    /** On a server coming up, put the stored mutes back in the mirror the filters read. */
    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        // Cleared first, so the mirror holds only what this world has stored.
        MUTED_UNTIL.clear();
        final Staff s = get(event.getServer());
        // Every stored mute is copied, including any that expired after load; mutedUntil reads
        // those as 0.
        s.mutes.forEach((id, m) -> MUTED_UNTIL.put(id, m.until));
        // The mute count includes expired entries still in the map.
        Draroza.LOGGER.info("[staff] {} admin(s), {} mute(s) on record", s.admins.size(), s.mutes.size());
    }

    /** Clear the mirror so one world's mutes do not carry over to the next server in the same JVM. */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        MUTED_UNTIL.clear();
    }

    private static Staff load(final CompoundTag tag) {
        final Staff s = new Staff();

        final CompoundTag a = tag.m_128469_("admins");
        // A key that is not a valid UUID is skipped alone rather than failing the whole load.
        for (final String k : a.m_128431_()) {
            try {
                s.admins.put(UUID.fromString(k), a.m_128461_(k));
            } catch (final IllegalArgumentException ignored) {
            }
        }

        final CompoundTag m = tag.m_128469_("mutes");
        final long now = System.currentTimeMillis();
        for (final String k : m.m_128431_()) {
            final CompoundTag e = m.m_128469_(k);
            final Mute mute = new Mute();
            mute.until = e.m_128454_("until");
            mute.reason = e.m_128461_("reason");
            mute.by = e.m_128461_("by");
            // Expired mutes are skipped here, so the next save leaves them out of the stored
            // record.
            if (mute.until != FOREVER && mute.until <= now) continue;
            try {
                s.mutes.put(UUID.fromString(k), mute);
            } catch (final IllegalArgumentException ignored) {
            }
        }

        final CompoundTag w = tag.m_128469_("warnings");
        for (final String k : w.m_128431_()) {
            final List<Warning> list = new ArrayList<>();
            // 10 is the NBT compound tag type, so each element can be cast to CompoundTag.
            for (final Tag t : w.m_128437_(k, 10)) {
                final CompoundTag e = (CompoundTag) t;
                final Warning x = new Warning();
                x.at = e.m_128454_("at");
                x.reason = e.m_128461_("reason");
                x.by = e.m_128461_("by");
                x.seen = e.m_128471_("seen");
                list.add(x);
            }
            try {
                s.warnings.put(UUID.fromString(k), list);
            } catch (final IllegalArgumentException ignored) {
            }
        }

        // Loaded in stored order and not trimmed here; the REPORTS_KEPT cap applies on the next
        // report call.
        for (final Tag t : tag.m_128437_("reports", 10)) {
            final CompoundTag e = (CompoundTag) t;
            final Report r = new Report();
            r.at = e.m_128454_("at");
            r.by = e.m_128461_("by");
            r.where = e.m_128461_("where");
            r.text = e.m_128461_("text");
            s.reports.add(r);
        }
        return s;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        final CompoundTag a = new CompoundTag();
        admins.forEach((id, name) -> a.m_128359_(id.toString(), name == null ? "" : name));
        tag.m_128365_("admins", a);

        final CompoundTag m = new CompoundTag();
        mutes.forEach((id, mute) -> {
            final CompoundTag e = new CompoundTag();
            e.m_128356_("until", mute.until);
            e.m_128359_("reason", mute.reason == null ? "" : mute.reason);
            e.m_128359_("by", mute.by == null ? "" : mute.by);
            m.m_128365_(id.toString(), e);
        });
        tag.m_128365_("mutes", m);

        final CompoundTag w = new CompoundTag();
        warnings.forEach((id, list) -> {
            final ListTag lt = new ListTag();
            for (final Warning x : list) {
                final CompoundTag e = new CompoundTag();
                e.m_128356_("at", x.at);
                e.m_128359_("reason", x.reason == null ? "" : x.reason);
                e.m_128359_("by", x.by == null ? "" : x.by);
                // seen is saved so a warning already shown is not repeated after a restart.
                e.m_128379_("seen", x.seen);
                lt.add(e);
            }
            w.m_128365_(id.toString(), lt);
        });
        tag.m_128365_("warnings", w);

        final ListTag rl = new ListTag();
        for (final Report r : reports) {
            final CompoundTag e = new CompoundTag();
            e.m_128356_("at", r.at);
            e.m_128359_("by", r.by == null ? "" : r.by);
            e.m_128359_("where", r.where == null ? "" : r.where);
            e.m_128359_("text", r.text == null ? "" : r.text);
            rl.add(e);
        }
        tag.m_128365_("reports", rl);
        return tag;
    }
}
