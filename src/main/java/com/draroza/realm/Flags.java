/*
 * Keeps each realm's flying flag, at most one pending flag per realm and each realm's last
 * submission time, and stores all three as saved data. A monarch's submit checks the pixel array,
 * enforces a ten-minute gap and stores a Pending. Staff list pending flags through review, either
 * as a Chancery packet or as chat lines. They rule on them through the approve, reject and clear
 * commands, which route through act into decide or clear. Approval moves the pixels into the
 * approved map and raises a painting, and clearing a flying flag lowers it.
 */
package com.draroza.realm;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.Staff;
import com.draroza.network.ChanceryPacket;
import com.draroza.network.DrarozaNet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Realm flags under review. A submitted flag only flies once a staff member
 * approves it from /staff flag review. One outstanding flag per realm.
 */
public final class Flags extends SavedData {

    /**
     * A flag is a W by H grid of palette indices, one byte per cell, so SIZE is 46 × 30 = 1380;
     * COLOURS bounds each index to 0..15.
     */
    public static final int W = 46, H = 30, SIZE = 1380, COLOURS = 16;
    public static final String DATA_NAME = "draroza_flags";
    /** The 16 flag colours. */
    public static final int[] PALETTE = FlagPalette.RGB;
    /**
     * Ten minutes in milliseconds: 600,000 / 60,000 = 10.
     */
    private static final long SUBMIT_GAP_MS = 600_000L;

    /**
     * A flag awaiting a ruling: its pixels, the submitter's UUID and name, and the submission
     * time, which also acts as the version an approval must echo back.
     */
    static final class Pending {
        byte[] px;
        UUID by;
        String byName;
        long at;
    }

    /**
     * Realm id to the pixels of its flying flag; these are the arrays approved(String) hands out.
     */
    private final Map<String, byte[]> approved = new HashMap<>();
    /**
     * Realm id to its single outstanding submission; a new submission replaces the old one.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /** Last submission time per realm: one submission per realm per 10 min. */
    private final Map<String, Long> lastSubmit = new HashMap<>();

    /**
     * Fetches the shared instance stored under DATA_NAME, reading it with load when a saved record
     * exists and building an empty one otherwise; every static entry point goes through here.
     */
    public static Flags get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                Flags::load, Flags::new, DATA_NAME);
    }

    /** The flag that currently flies for this realm, or null. */
    public byte[] approved(String realmId) {
        return realmId == null ? null : approved.get(realmId);
    }

    public boolean isPending(String realmId) {
        return realmId != null && pending.containsKey(realmId);
    }

    /** Player side: the crown submits; the staff decide. */
    public static String submit(ServerPlayer p, CompoundTag args) {
        var server = p.f_8924_;
        var st = RealmState.get(server);
        // Only a player whose realm resolves and who is its monarch may submit; these checks run
        // before any flag data is read.
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return "§cYou are not in a realm.";
        if (!Realms.isMonarch(r, p.m_20148_()))
            return "§cOnly the crown may raise the realm's flag.";
        byte[] px = args.m_128463_("px");
        // The array must hold exactly SIZE cells and every cell must be a palette index; any byte
        // outside 0..15, including any negative byte, rejects the whole flag.
        if (px.length != SIZE) return "§cThat flag is not the right size.";
        for (byte b : px)
            if (b < 0 || b >= COLOURS)
                return "§cThat flag has colours the heralds do not know.";
        Flags f = get(server);
        long now = System.currentTimeMillis();
        Long last = f.lastSubmit.get(r.id);
        // The limit is per realm, not per player. Example: a submission 270,000 ms ago leaves
        // 330,000 ms; 330,000 / 60,000 = 5, plus 1 shows 6 min, so the shown wait rounds up.
        if (last != null && now - last < SUBMIT_GAP_MS)
            return "§cThe heralds still study your last flag. §7Try again in "
                    + ((SUBMIT_GAP_MS - (now - last)) / 60_000L + 1L) + " min.";
        Pending pd = new Pending();
        // Cloned so the stored flag does not share the array taken from the tag.
        pd.px = px.clone();
        pd.by = p.m_20148_();
        pd.byName = p.m_36316_().getName();
        pd.at = now;
        // Replaces any earlier pending flag for this realm, so staff only see the latest; its new
        // timestamp makes approvals aimed at the older one fail.
        f.pending.put(r.id, pd);
        f.lastSubmit.put(r.id, now);
        // Marks the data changed so the new pending entry and timestamp get saved.
        f.m_77762_();
        Draroza.LOGGER.info("[flags] {} submitted a flag for {} ({})", pd.byName, r.displayName, r.id);
        // Tell the staff that a flag waits for review.
        Staff.tellStaff(server,
                "§6⚑ " + pd.byName + " asks to raise a flag for " + r.displayName
                + ". §7Look at it with §f/staff flag review§7.", null);
        return "§a⚑ Your flag goes to the heralds. §7Staff must approve it before others see it.";
    }

    /** Staff side: the pending flags, payload and all. */
    public CompoundTag review(RealmState st) {
        // Each row carries the realm id, a display name that falls back to the id when the realm
        // no longer resolves, the submitter name, the pixels and the at timestamp that an approval
        // must send back as seen.
        CompoundTag d = new CompoundTag();
        ListTag rows = new ListTag();
        for (var e : pending.entrySet()) {
            Realm r = st.realm(e.getKey());
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", e.getKey());
            t.m_128359_("n", r == null ? e.getKey() : r.displayName);
            t.m_128359_("by", e.getValue().byName == null ? "" : e.getValue().byName);
            t.m_128382_("px", e.getValue().px);
            t.m_128356_("at", e.getValue().at);
            rows.add(t);
        }
        d.m_128365_("review", rows);
        return d;
    }

    /** Staff side: approve or reject; the crown is answered either way.
     *  @param at timestamp the staffer reviewed; a flag re-submitted in
     *            between is not approved blind. */
    public boolean decide(MinecraftServer server, String realmId,
                          boolean approve, long at) {
        Pending seenPd = pending.get(realmId);
        // A missing entry fails both verbs. Approval also needs at to equal the stored submission
        // time, so a flag replaced after the staffer looked is refused; rejection ignores at,
        // which is why reject passes 0.
        if (seenPd == null || approve && seenPd.at != at) return false;
        Pending pd = pending.remove(realmId);
        if (approve) {
            approved.put(realmId, pd.px);
            // Put up the painting for the new flag.
            FlagPaintings.raise(server, realmId, pd.px);
        }
        m_77762_();
        // The submitter is told only when online; an offline submitter gets no message.
        ServerPlayer by = server.m_6846_().m_11259_(pd.by);
        if (by != null)
            by.m_213846_(Component.m_237113_(approve
                    ? "§a⚑ The heralds approve your flag. It flies for the realm."
                    : "§c⚑ The heralds refuse your flag. §7You may send another."));
        // A rejected flag doesn't hold the slot: one fresh attempt at once.
        if (!approve) lastSubmit.remove(realmId);
        return true;
    }

    /** Remove a flag outright, standing or pending. */
    public boolean clear(MinecraftServer server, String realmId) {
        boolean flew = approved.remove(realmId) != null;
        // The non-short-circuit | removes the pending entry even when a flying flag was already
        // found; with || a realm holding both would keep its pending flag.
        boolean had = flew | pending.remove(realmId) != null;
        // A flag that flew comes down with its painting.
        if (flew)
            FlagPaintings.lower(server, realmId);
        // Saves only when something was removed; lastSubmit is left untouched, so the submission
        // gap still applies after a clear.
        if (had) m_77762_();
        return had;
    }

    public int pendingCount() { return pending.size(); }

    /** {@code /staff flag} review/approve/reject/clear: players with the
     *  Chancery screen read the pending flags there. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Only approve takes a second argument, the seen timestamp from the review payload; reject
        // and clear share verb and take just a realm.
        return Commands.m_82127_("flag")
                .then(Commands.m_82127_("review").executes(c -> {
                    // p is null for a non-player source such as the console, which then falls
                    // through to the chat listing.
                    var p = c.getSource().m_230896_();
                    var srv = c.getSource().m_81377_();
                    Flags f = Flags.get(srv);
                    if (f.pending.isEmpty()) {
                        c.getSource().m_288197_(() -> Component.m_237113_("§7No flag awaits review."), false);
                        return 1;
                    }
                    // Players whose client has the Chancery screen get the full review payload in
                    // one packet; everyone else gets one chat line per pending realm, without
                    // pixels or timestamps.
                    if (p != null && DrarozaNet.hasChancery(p)) {
                        DrarozaNet.sendChancery(
                                p, new ChanceryPacket(
                                        f.review(RealmState.get(srv))));
                        return 1;
                    }
                    for (var e : f.pending.entrySet())
                        c.getSource().m_288197_(() -> Component.m_237113_("§6⚑ " + e.getKey()
                                + " §7from " + e.getValue().byName + " -- look at it in game "
                                + "(/staff flag review) before approving"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("approve")
                        .then(Commands.m_82129_("realm",
                                StringArgumentType.word())
                                .then(Commands.m_82129_("seen",
                                        LongArgumentType.longArg())
                                        .executes(c -> act(c, 0,
                                                LongArgumentType.getLong(c, "seen"))))))
                .then(verb("reject", 1))
                .then(verb("clear", 2));
    }

    /**
     * Builds a literal with one word argument, realm, that calls act with the given op and a seen
     * value of 0.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> verb(
            String name, int op) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("realm",
                        StringArgumentType.word())
                        .executes(c -> act(c, op, 0L)));
    }

    /**
     * op picks the action: 0 approve, 1 reject, 2 clear. The realm text is tried first as an id,
     * then as a name; if neither resolves, the raw text is used as the id, so entries for realms
     * that no longer exist can still be ruled on.
     */
    private static int act(CommandContext<CommandSourceStack> c,
                           int op, long seen) {
        var srv = c.getSource().m_81377_();
        String q = StringArgumentType.getString(c, "realm");
        var st = RealmState.get(srv);
        Realm r = st.realm(q);
        if (r == null) r = Realms.byName(st, q);
        String id = r == null ? q : r.id;
        String shown = r == null ? q : r.displayName;
        // Staff below permission level 2 may not rule on their own realm's flag.
        if (!c.getSource().m_6761_(2)
                && c.getSource().m_81373_() instanceof ServerPlayer me) {
            Realm mine = st.realmOf(me.m_20148_());
            if (mine != null && mine.id.equals(id)) {
                c.getSource().m_81352_(Component.m_237113_(
                        "That is your own realm's flag: another of the staff decides it."));
                return 0;
            }
        }
        Flags f = get(srv);
        // Clear goes straight to clear; approve and reject both go through decide, with op == 0
        // choosing approval.
        boolean done = op == 2 ? f.clear(srv, id) : f.decide(srv, id, op == 0, seen);
        if (!done) {
            c.getSource().m_81352_(Component.m_237113_(op == 2 ? shown + " has no flag."
                    : (op == 0 && f.isPending(id)
                            ? shown + " sent a new flag since you looked: review it again."
                            : shown + " has no flag awaiting review.")));
            return 0;
        }
        String did = op == 0 ? "approved" : op == 1 ? "rejected" : "taken down";
        Draroza.LOGGER.info("[flags] {} {} the flag of {} ({})",
                c.getSource().m_81368_(), did, shown, id);
        // Sent with the broadcast flag set, unlike the review replies.
        c.getSource().m_288197_(() -> Component.m_237113_(
                "§a⚑ " + shown + ": flag " + did + "."), true);
        return 1;
    }

    /**
     * Rebuilds the three maps from the tags that m_7176_ writes. Any pixel array whose length is
     * not SIZE is dropped, as is a pending entry lacking a by UUID, so a damaged record loses
     * those entries instead of failing to load.
     */
    private static Flags load(CompoundTag tag) {
        Flags f = new Flags();
        CompoundTag ap = tag.m_128469_("approved");
        for (String k : ap.m_128431_()) {
            byte[] px = ap.m_128463_(k);
            if (px.length == SIZE) f.approved.put(k, px);
        }
        CompoundTag pe = tag.m_128469_("pending");
        for (String k : pe.m_128431_()) {
            CompoundTag t = pe.m_128469_(k);
            Pending pd = new Pending();
            pd.px = t.m_128463_("px");
            if (pd.px.length != SIZE || !t.m_128403_("by")) continue;
            pd.by = t.m_128342_("by");
            pd.byName = t.m_128461_("byName");
            pd.at = t.m_128454_("at");
            f.pending.put(k, pd);
        }
        CompoundTag ls = tag.m_128469_("lastSubmit");
        // lastSubmit timestamps are taken as stored, with no age check.
        for (String k : ls.m_128431_()) f.lastSubmit.put(k, ls.m_128454_(k));
        return f;
    }

    /**
     * Writes approved as realm id to byte array, pending as realm id to a per-entry compound, and
     * lastSubmit as realm id to long, under the same keys load reads; a null byName is stored as
     * an empty string.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag ap = new CompoundTag();
        approved.forEach(ap::m_128382_);
        tag.m_128365_("approved", ap);
        CompoundTag pe = new CompoundTag();
        pending.forEach((k, pd) -> {
            CompoundTag t = new CompoundTag();
            t.m_128382_("px", pd.px);
            t.m_128362_("by", pd.by);
            t.m_128359_("byName", pd.byName == null ? "" : pd.byName);
            t.m_128356_("at", pd.at);
            pe.m_128365_(k, t);
        });
        tag.m_128365_("pending", pe);
        CompoundTag ls = new CompoundTag();
        lastSubmit.forEach(ls::m_128356_);
        tag.m_128365_("lastSubmit", ls);
        return tag;
    }
}
