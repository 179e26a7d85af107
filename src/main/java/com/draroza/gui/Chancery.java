/*
 * Builds one NBT snapshot of everything the Chancery screen shows for a player and sends it to
 * that player's client. The no-argument /chancery command leads to open(), and openAtStall() adds
 * the tab and view to open on. Both call snapshot(), which writes its sections into a single
 * shared tag. The map, camps, shops and roll sections are written for every player. The realm tabs
 * are written only when the player belongs to a realm. The order matters because flags() reads
 * what diplomacy() wrote, and roll() extends the flags tag that flags() left.
 */
package com.draroza.gui;

import com.mojang.authlib.GameProfile;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.realm.Capacity;
import com.draroza.realm.Flags;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.realm.RealmTier;
import com.draroza.realm.Realms;
import com.draroza.realm.Role;
import com.draroza.realm.Settlement;
import com.draroza.realm.Standings;
import com.draroza.realm.Titles;
import com.draroza.trade.Coins;
import com.draroza.trade.Goods;
import com.draroza.trade.Shop;
import com.draroza.trade.ShopCommands;
import com.draroza.war.War;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Chancery — the realm book screen.
 *
 * One snapshot opens every tab. Distances are computed here on the server,
 * where the positions are, and sent along with the rows.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Chancery {

    /** Radius (chunks) of the realm map around the player's own chunk. */
    public static final int MAP_R = 6;

    private Chancery() {}

    /**
     * The bit index of each power is its position here. The client decodes the "perms" integer by
     * this order, so reordering or inserting entries changes what every bit means. For example,
     * "invite" at index 2 is bit value 4.
     */
    public static final String[] PERMS = {
        "claim", "towns", "invite", "kick", "declare_war",
        "diplomacy", "appoint_governor", "manage_roles", "proclaim"
    };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // The command returns 0 when no player is behind the source or when the client cannot show
        // the screen, and 1 after sending the snapshot.
        e.getDispatcher().register(Commands.m_82127_("chancery").executes(c -> {
            ServerPlayer p = c.getSource().m_230896_();
            if (p == null) return 0;
            if (!com.draroza.network.DrarozaNet.hasChancery(p)) { outdated(p); return 0; }
            open(p);
            return 1;
        }));
    }

    /** Tells a player whose client lacks the Chancery to update. */
    public static void outdated(ServerPlayer p) {
        p.m_213846_(Component.m_237113_("§cYour game doesn't have this Chancery yet — "
            + "update the Draroza modpack to open it."));
    }

    /**
     * open() repeats the client check so that callers other than the command get the same refusal
     * message instead of a packet the client cannot use.
     */
    public static void open(ServerPlayer p) {
        if (!com.draroza.network.DrarozaNet.hasChancery(p)) { outdated(p); return; }
        com.draroza.network.DrarozaNet.sendChancery(
            p, new com.draroza.network.ChanceryPacket(snapshot(p)));
    }

    /** Open straight onto the stall view of the Counting tab. */
    public static void openAtStall(ServerPlayer p) {
        // This is the full snapshot with two extra string keys telling the client which tab and
        // view to show first.
        var d = snapshot(p);
        d.m_128359_("openTab", "counting");
        d.m_128359_("openView", "stall");
        com.draroza.network.DrarozaNet.sendChancery(
            p, new com.draroza.network.ChanceryPacket(d));
    }

    /**
     * Returns an empty tag when the player has no server. Otherwise it fills the tag section by
     * section. A player without a realm gets only "nums", the map, camps, shops and the roll, and
     * no "has" key.
     */
    static net.minecraft.nbt.CompoundTag snapshot(ServerPlayer p) {
        var d = new net.minecraft.nbt.CompoundTag();
        var server = p.m_20194_();
        if (server == null) return d;

        RealmState st = RealmState.get(server);
        UUID me = p.m_20148_();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates and floors
        // negatives correctly. For example, block -17 gives chunk -2, and block 31 gives chunk 1.
        int pcx = p.m_20183_().m_123341_() >> 4;
        int pcz = p.m_20183_().m_123343_() >> 4;
        Realm r = st.realmOf(me);

        // Tunables the client would otherwise guess — the server is the config.
        var nums = new net.minecraft.nbt.CompoundTag();
        nums.m_128405_("feastCoin", com.draroza.core.DrarozaConfig.FEAST_COIN);
        nums.m_128405_("keepsakes", com.draroza.core.DrarozaConfig.KEEPSAKE_SLOTS);
        nums.m_128405_("rallyRange", com.draroza.core.DrarozaConfig.RALLY_RANGE_CHUNKS);
        nums.m_128405_("colonyBlocks", com.draroza.core.DrarozaConfig.COLONY_ESTABLISH_BLOCKS);
        d.m_128365_("nums", nums);

        // These sections come before the realm check, so realmless players still see the map,
        // nearby camps and the market.
        map(st, d, r, dim, pcx, pcz);
        d.m_128365_("camps", com.draroza.camps.CampRumours.heardFor(p, MAP_R));
        shops(st, d, p, r);

        // The roll is still built for a realmless reader, with null as the reader, so nobody's row
        // is kept past the cap.
        if (r == null) { roll(server, st, d, null); return d; }

        d.m_128379_("has", true);
        d.m_128359_("realm", r.displayName);
        d.m_128359_("id", r.id);
        d.m_128359_("color", color(r));
        RealmTier tier = RealmTier.of(r);
        d.m_128359_("tier", tier.label);
        d.m_128405_("tierIdx", tier.ordinal());
        d.m_128359_("monarch", r.monarchName);
        d.m_128359_("ruler", r.monarchUuid == null ? "" : Titles.ruler(st, r, r.monarchUuid));
        d.m_128359_("epithet", com.draroza.realm.Epithets.of(st, r.monarchUuid));
        if (r.coMonarchUuid != null) {
            d.m_128359_("coMonarch", r.coMonarchName);
            d.m_128359_("coRuler", Titles.ruler(st, r, r.coMonarchUuid));
            d.m_128359_("coEpithet", com.draroza.realm.Epithets.of(st, r.coMonarchUuid));
        }
        d.m_128359_("myTitle", Titles.of(st, r, me));
        d.m_128359_("capital", r.capital == null ? "" : r.capital.name);
        d.m_128359_("capitalTier", r.capital == null ? "" : r.capital.tier);

        int online = 0;
        // Counts members currently logged in by looking each member up in the online player list.
        for (UUID u : r.members.keySet()) if (server.m_6846_().m_11259_(u) != null) online++;
        d.m_128405_("members", r.members.size());
        d.m_128405_("online", online);
        d.m_128405_("towns", r.settlements.size());
        d.m_128405_("claimed", Capacity.claimed(r));
        d.m_128405_("limit", Capacity.claimLimit(st, r));
        d.m_128405_("vassals", r.vassals.size());
        d.m_128405_("warWins", r.warWins);
        d.m_128405_("oathsKept", r.oathsKept);
        d.m_128405_("oathsBroken", r.oathsBroken);
        // Whole days since founding, truncated. A non-positive founding time reports 0. For
        // example, 129,600,000 ms (1.5 days) gives 1.
        d.m_128405_("foundedDays", r.foundedAtMs <= 0 ? 0
            : (int) ((System.currentTimeMillis() - r.foundedAtMs) / 86_400_000L));
        d.m_128379_("lockdown", r.lockdown);
        d.m_128379_("hidden", r.hidden);
        d.m_128379_("crown", Realms.isMonarch(r, me));

        // Sets bit i when the player holds PERMS[i]. Holding only "claim" and "kick" gives 1 | 8 =
        // 9.
        int perms = 0;
        for (int i = 0; i < PERMS.length; i++) {
            if (Realms.can(r, me, PERMS[i])) perms |= (1 << i);
        }
        d.m_128405_("perms", perms);

        // flags() must follow diplomacy() and wars data, and roll() must come after flags() so its
        // banners are added to the same "flags" tag.
        household(server, st, d, r);
        seats(st, d, r, dim, p);
        diplomacy(st, d, r);
        fealty(server, st, d, r);
        wars(st, d, r);
        ransoms(d, r);
        flags(server, st, d, r);
        // The rally point is sent only while a rally war is set, formatted as "x, y, z".
        if (r.rallyWar != null && !r.rallyWar.isEmpty()) {
            d.m_128359_("rally", r.rallyX + ", " + r.rallyY + ", " + r.rallyZ);
        }
        roll(server, st, d, r);
        return d;
    }

    /* ---------- the roll of realms ---------- */

    /** Maximum rows in the roll; the reader's own realm is always included. */
    private static final int ROLL_MAX = 64;

    /** The leaderboard: every realm in the world, ranked by might, then by name. */
    private static void roll(net.minecraft.server.MinecraftServer server, RealmState st,
                             net.minecraft.nbt.CompoundTag d, Realm reader) {
        // Might is computed once per realm and cached, so the comparator does not recompute it on
        // each comparison. The sort puts higher might first and breaks ties by case-insensitive
        // name.
        java.util.List<Realm> all = new java.util.ArrayList<>(st.realms.values());
        java.util.Map<Realm, Integer> might = new java.util.HashMap<>();
        for (Realm o : all) might.put(o, Standings.might(st, o));
        all.sort((a, b) -> {
            int c = Integer.compare(might.get(b), might.get(a));
            if (c != 0) return c;
            return a.displayName.compareToIgnoreCase(b.displayName);
        });

        Flags f = Flags.get(server);
        // Reuses the flags tag that flags() already wrote. A realmless reader has none, so a new
        // tag is started.
        var flags = d.m_128441_("flags") ? d.m_128469_("flags") : new net.minecraft.nbt.CompoundTag();

        // Collects the ids of every realm on either side of any war whose state is not "ended".
        java.util.Set<String> atWar = new java.util.HashSet<>();
        for (War w : st.wars.values()) {
            if ("ended".equals(w.state)) continue;
            atWar.add(w.attackerId); atWar.add(w.defenderId);
        }
        long now = System.currentTimeMillis();
        ListTag rows = new ListTag();
        for (int j = 0; j < all.size(); j++) {
            Realm o = all.get(j);
            // Once 64 rows exist, later realms are skipped, but the loop continues so the reader's
            // realm is still added. It keeps its true rank: a reader ranked 100th is sent with
            // rank 100 after the 64 leaders.
            if (rows.size() >= ROLL_MAX && o != reader) continue;   // the reader's realm survives the cut
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128405_("rank", j + 1);
            t.m_128359_("id", o.id);
            t.m_128359_("n", nz(o.displayName));
            t.m_128359_("c", color(o));
            RealmTier tier = RealmTier.of(o);
            t.m_128359_("tier", tier.label);
            t.m_128405_("m", o.members.size());
            t.m_128405_("v", Standings.vassals(st, o));
            t.m_128405_("towns", RealmTier.validatedTowns(o));
            t.m_128405_("land", Standings.chunks(o));
            t.m_128405_("wins", o.warWins);
            t.m_128405_("kept", o.oathsKept);
            t.m_128405_("broken", o.oathsBroken);
            t.m_128405_("might", might.get(o));
            t.m_128405_("renown", Standings.renown(o));
            t.m_128356_("born", o.foundedAtMs);
            // Unknown founding times report -1 here, while the header's "foundedDays" uses 0 for
            // the same case.
            t.m_128405_("days", o.foundedAtMs <= 0 ? -1
                : (int) ((now - o.foundedAtMs) / 86_400_000L));
            t.m_128379_("war", atWar.contains(o.id));

            // A liege name is sent only for non-sovereign realms whose liege still exists. Vassal
            // ids that no longer resolve are dropped from the joined list.
            Realm lg = o.isSovereign() ? null : st.realm(o.liege);
            if (lg != null) t.m_128359_("liege", nz(lg.displayName));
            List<String> vn = new ArrayList<>();
            for (String v : o.vassals) { Realm vr = st.realm(v); if (vr != null) vn.add(nz(vr.displayName)); }
            t.m_128359_("vassals", String.join(", ", vn));
            t.m_128359_("capital", o.capital == null ? "" : nz(o.capital.name));
            if (o.monarchUuid != null) {
                String e = com.draroza.realm.Epithets.of(st, o.monarchUuid);
                // trim() removes the leading space when the ruler title is empty.
                t.m_128359_("ruler", (Titles.ruler(st, o, o.monarchUuid) + " " + nz(o.monarchName)).trim());
                t.m_128359_("epithet", e);
            }
            if (o.coMonarchUuid != null) {
                t.m_128359_("coRuler", (Titles.ruler(st, o, o.coMonarchUuid) + " " + nz(o.coMonarchName)).trim());
            }
            rows.add(t);
            // Add this realm's approved banner unless the flags tag already holds it.
            if (!flags.m_128441_(o.id)) {
                byte[] px = f.approved(o.id);
                if (px != null) flags.m_128382_(o.id, px);
            }
        }
        d.m_128365_("roll", rows);
        // rollTotal counts every realm even when the rows were capped, so the client can tell the
        // list is partial.
        d.m_128405_("rollTotal", st.realms.size());
        d.m_128365_("flags", flags);
    }

    /* ---------- tab: household ---------- */

    private static void household(net.minecraft.server.MinecraftServer server, RealmState st,
                                  net.minecraft.nbt.CompoundTag d, Realm r) {
        ListTag rows = new ListTag();
        List<Member> ms = new ArrayList<>(r.members.values());
        // Orders the monarch first, then the co-monarch, then everyone else by lowercase name.
        // Null names sort as empty strings.
        ms.sort(Comparator.comparingInt((Member m) ->
                m.uuid.equals(r.monarchUuid) ? 0 : m.uuid.equals(r.coMonarchUuid) ? 1 : 2)
            .thenComparing(m -> m.name == null ? "" : m.name.toLowerCase()));
        for (Member m : ms) {
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("n", nz(m.name));
            t.m_128359_("title", Titles.of(st, r, m.uuid));
            t.m_128359_("epithet", com.draroza.realm.Epithets.of(st, m.uuid));
            List<String> held = new ArrayList<>();
            // Only named, non-"everyone" roles that still exist in the realm appear as offices.
            // Stale role ids are skipped.
            for (String id : m.roles) {
                Role role = r.roles.get(id);
                if (role != null && !role.everyone && role.name != null) held.add(role.name);
            }
            t.m_128359_("offices", String.join(", ", held));
            t.m_128379_("on", server.m_6846_().m_11259_(m.uuid) != null);
            t.m_128379_("crown", Realms.isMonarch(r, m.uuid));
            // Hours since last seen, truncated. A member never seen reports 0. The cast is clamped
            // so a huge gap cannot overflow into a negative int.
            long seen = m.lastSeenMs <= 0 ? 0
                : (System.currentTimeMillis() - m.lastSeenMs) / 3_600_000L;
            t.m_128405_("seenH", (int) Math.min(Integer.MAX_VALUE, seen));
            rows.add(t);
        }
        d.m_128365_("household", rows);

        // offices: every role with its holders and powers.
        ListTag offices = new ListTag();
        List<Map.Entry<String, Role>> roles = new ArrayList<>(r.roles.entrySet());
        // Puts "everyone" roles first. List.sort is stable, so other roles keep the map's
        // iteration order.
        roles.sort(Comparator.comparingInt(e -> e.getValue() != null && e.getValue().everyone ? 0 : 1));
        for (Map.Entry<String, Role> e : roles) {
            Role role = e.getValue();
            if (role == null) continue;
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("n", nz(role.name));
            t.m_128359_("id", e.getKey());
            t.m_128379_("every", role.everyone);
            int holders = 0;
            ListTag who = new ListTag();
            for (Member m : ms) {
                // "holders" counts every holder, but "who" lists at most 16 names. An "everyone"
                // role reports the full member count with an empty "who".
                if (!role.everyone && m.roles.contains(e.getKey())) {
                    holders++;
                    if (who.size() < 16) who.add(net.minecraft.nbt.StringTag.m_129297_(nz(m.name)));
                }
            }
            t.m_128405_("holders", role.everyone ? r.members.size() : holders);
            t.m_128365_("who", who);
            t.m_128359_("powers", String.join(", ", role.perms));
            offices.add(t);
        }
        // Power keys with their labels.
        ListTag powerKeys = new ListTag();
        for (Map.Entry<String, String> e : Realms.POWER_LABELS.entrySet()) {
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("k", e.getKey());
            t.m_128359_("l", e.getValue());
            powerKeys.add(t);
        }
        d.m_128365_("powerKeys", powerKeys);

        // strangers — anyone online without a realm
        ListTag strangers = new ListTag();
        for (ServerPlayer o : server.m_6846_().m_11314_()) {
            if (st.realmOf(o.m_20148_()) != null) continue;
            // The cap of 40 is checked after the realm test, so only realmless players count
            // toward it.
            if (strangers.size() >= 40) break;
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("n", o.m_36316_().getName());
            strangers.add(t);
        }
        d.m_128365_("strangers", strangers);

        // every other realm
        ListTag others = new ListTag();
        for (Realm o : st.realms.values()) {
            // Lists at most 80 other realms, excluding the reader's own. The colour is sent as
            // stored, so it may be empty where color() would give the default.
            if (o.id.equals(r.id) || others.size() >= 80) continue;
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("id", o.id);
            t.m_128359_("n", nz(o.displayName));
            t.m_128359_("c", nz(o.color));
            others.add(t);
        }
        d.m_128365_("realmsAll", others);
        d.m_128365_("offices", offices);

        ListTag petitions = new ListTag();
        // Petitions hold id strings. Each is resolved to a profile name where possible. A string
        // that is not a UUID, or has no cached profile, is shown as-is.
        for (String s : r.petitions) {
            String name = s;
            try {
                GameProfile prof = server.m_129927_() == null ? null
                    : server.m_129927_().m_11002_(UUID.fromString(s)).orElse(null);
                if (prof != null) name = prof.getName();
            } catch (IllegalArgumentException ignored) { }
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("n", name);
            petitions.add(t);
        }
        d.m_128365_("petitions", petitions);
    }

    /* ---------- tab: holdings ---------- */

    private static void seats(RealmState st, net.minecraft.nbt.CompoundTag d, Realm r,
                              String dim, ServerPlayer p) {
        ListTag rows = new ListTag();
        // The capital gets a row only once it has been placed, and its steward is always the
        // monarch.
        if (r.capital != null && r.capital.isPlaced()) {
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("n", nz(r.capital.name));
            t.m_128359_("tier", nz(r.capital.tier));
            t.m_128359_("steward", r.monarchName);
            t.m_128379_("cap", true);
            t.m_128379_("valid", r.capital.validated);
            place(t, r.capital.dimension, r.capital.blockX, r.capital.blockZ, dim, p);
            rows.add(t);
        }
        for (Settlement s : r.settlements) {
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("n", nz(s.name));
            t.m_128359_("tier", nz(s.tier));
            t.m_128359_("steward", nz(s.governorName));
            t.m_128379_("sealed", s.sealed);
            t.m_128359_("id", nz(s.id));
            t.m_128379_("watch", s.watch);
            t.m_128379_("mine", p.m_20148_().equals(s.governorUuid));
            // True when the settlement's governor is currently online.
            t.m_128379_("stewOn", s.governorUuid != null
                && p.f_8924_.m_6846_().m_11259_(s.governorUuid) != null);
            // A colony is flagged only until it is validated. After that it shows as an ordinary
            // validated seat.
            t.m_128379_("colony", s.colony && !s.validated);
            t.m_128379_("valid", s.validated);
            t.m_128405_("blocks", s.blocksPlaced);
            place(t, s.dimension, s.blockX, s.blockZ, dim, p);
            rows.add(t);
        }
        d.m_128365_("seats", rows);
    }

    /** Coordinates and distance from the player; a seat in another dimension
     *  reports -1. */
    private static void place(net.minecraft.nbt.CompoundTag t, String seatDim, int x, int z,
                              String dim, ServerPlayer p) {
        t.m_128405_("x", x);
        t.m_128405_("z", z);
        // The distance is horizontal only. It is measured to the block's centre at the player's
        // own height, then rooted and rounded. For example, offsets of 3 and 4 blocks give 5.
        t.m_128405_("dist", dim.equals(seatDim)
            ? (int) Math.round(Math.sqrt(p.m_20275_(x + 0.5, p.m_20186_(), z + 0.5))) : -1);
    }

    /* ---------- tab: diplomacy ---------- */

    private static void diplomacy(RealmState st, net.minecraft.nbt.CompoundTag d, Realm r) {
        ListTag rel = new ListTag();
        // relation() ignores null realms, so liege, vassal or trusted ids that no longer exist add
        // no row.
        if (r.liege != null && !r.liege.isEmpty()) relation(rel, "liege", st.realms.get(r.liege));
        for (String v : r.vassals) relation(rel, "vassal", st.realms.get(v));
        for (Realm o : st.realms.values()) {
            if (o.id.equals(r.id)) continue;
            // Mutual listing is a full alliance. A one-sided listing shows as an outgoing or
            // incoming pact offer, depending on which side listed it.
            boolean mine = r.allies.contains(o.id);
            boolean theirs = o.allies.contains(r.id);
            if (mine && theirs) relation(rel, "ally", o);
            else if (mine) relation(rel, "ally_out", o);    // pact we offered, unanswered
            else if (theirs) relation(rel, "ally_in", o);    // pact offered to us
        }
        for (String t : r.trusted) relation(rel, "trusted", st.realms.get(t));
        // pending vassal offers naming this realm
        for (Map.Entry<String, String> e : st.vassalOffers.entrySet()) {
            // Offer keys have the form "first:second". Malformed keys, and entries whose value is
            // this realm's id, are skipped. If "north:south" is viewed from north, the row is
            // "fealty_swear" naming south. Viewed from south, it is "fealty_demand" naming north.
            String[] k = e.getKey().split(":", 2);
            if (k.length < 2 || r.id.equals(e.getValue())) continue;
            if (r.id.equals(k[0])) relation(rel, "fealty_swear", st.realms.get(k[1]));
            else if (r.id.equals(k[1])) relation(rel, "fealty_demand", st.realms.get(k[0]));
        }
        d.m_128365_("relations", rel);
    }

    /* ---------- tab: vassals ---------- */

    private static void fealty(net.minecraft.server.MinecraftServer server, RealmState st,
                               net.minecraft.nbt.CompoundTag d, Realm r) {
        ListTag rows = new ListTag();
        for (String id : r.vassals) {
            Realm v = st.realms.get(id);
            if (v == null) continue;
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("id", v.id);
            t.m_128359_("n", nz(v.displayName));
            t.m_128359_("c", color(v));
            t.m_128379_("forced", v.forcedVassal);
            t.m_128405_("members", v.members.size());
            t.m_128405_("towns", v.settlements.size());
            // A vassal with no living member is shown as owing no tribute.
            t.m_128405_("tribute", Capacity.hasLivingMember(v) ? Capacity.tributeOwed(st, v) : 0);
            int on = 0;
            for (UUID u : v.members.keySet()) if (server.m_6846_().m_11259_(u) != null) on++;
            t.m_128405_("on", on);
            rows.add(t);
        }
        d.m_128365_("vassalRows", rows);
        d.m_128405_("tribIn", Capacity.tributeReceived(st, r));
        d.m_128405_("tribOut", Capacity.tributeOwed(st, r));
        d.m_128379_("forced", r.forcedVassal);
        Realm liege = r.liege == null || r.liege.isEmpty() ? null : st.realms.get(r.liege);
        // True only when the liege exists and is in interregnum at this moment.
        d.m_128379_("liegeGone", liege != null && liege.inInterregnum(
            System.currentTimeMillis()));
    }

    /* ---------- flags: every banner your tabs can show ---------- */

    private static void flags(net.minecraft.server.MinecraftServer server, RealmState st,
                              net.minecraft.nbt.CompoundTag d, Realm r) {
        Flags f = Flags.get(server);
        var out = new net.minecraft.nbt.CompoundTag();
        // A set removes duplicates: a realm that is both an ally and a war enemy gets one banner.
        // The reader's own realm is always included.
        java.util.Set<String> ids = new java.util.HashSet<>();
        ids.add(r.id);
        // This reads the relations list that diplomacy() wrote, so flags() must run after it.
        for (net.minecraft.nbt.Tag t : d.m_128437_("relations", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            ids.add(((net.minecraft.nbt.CompoundTag) t).m_128461_("id"));
        }
        for (War w : st.wars.values()) {
            // Both sides of every active war where this realm is a principal are included, even if
            // they appear nowhere in the relations.
            if (!"ended".equals(w.state) && Wars.isPrincipal(w, r.id)) {
                ids.add(w.attackerId);
                ids.add(w.defenderId);
            }
        }
        for (String id : ids) {
            byte[] px = f.approved(id);
            if (px != null) out.m_128382_(id, px);
        }
        d.m_128365_("flags", out);
        // Tells the client whether this realm has a banner awaiting approval. Only approved
        // banners are sent as pixels.
        d.m_128379_("flagPending", f.isPending(r.id));
    }

    private static void relation(ListTag into, String kind, Realm o) {
        if (o == null) return;
        var t = new net.minecraft.nbt.CompoundTag();
        t.m_128359_("k", kind);
        t.m_128359_("n", nz(o.displayName));
        t.m_128359_("id", o.id);
        t.m_128359_("c", color(o));
        into.add(t);
    }

    /* ---------- tab: wars ---------- */

    private static void wars(RealmState st, net.minecraft.nbt.CompoundTag d, Realm r) {
        ListTag rows = new ListTag();
        long now = System.currentTimeMillis();
        for (War w : st.wars.values()) {
            // Lists only active wars where this realm is a principal. A war whose attacker or
            // defender realm no longer exists is skipped.
            if ("ended".equals(w.state) || !Wars.isPrincipal(w, r.id)) continue;
            Realm a = st.realms.get(w.attackerId), b = st.realms.get(w.defenderId);
            if (a == null || b == null) continue;
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("a", nz(a.displayName));
            t.m_128359_("ac", color(a));
            t.m_128359_("d", nz(b.displayName));
            t.m_128359_("dc", color(b));
            t.m_128359_("aid", a.id);
            t.m_128359_("did", b.id);
            t.m_128359_("goal", w.goal == null ? "" : w.goal.name().toLowerCase());
            t.m_128359_("state", nz(w.state));
            t.m_128405_("score", w.score);
            // The margin is raised to at least 1, so the client never divides by zero.
            t.m_128405_("margin", Math.max(1, Wars.marginOf(w)));
            // During muster, the countdown runs to the muster end. In any other state, it runs to
            // the campaign end. It never goes below 0.
            long until = "muster".equals(w.state) ? w.musterEndMs : w.campaignEndMs;
            t.m_128356_("left", Math.max(0, until - now));
            t.m_128379_("attacker", r.id.equals(w.attackerId));
            t.m_128379_("rebel", w.rebellion);
            rows.add(t);
        }
        d.m_128365_("wars", rows);
    }

    /** Ransoms where this realm is the captor or the captive's realm. */
    private static void ransoms(net.minecraft.nbt.CompoundTag d, Realm r) {
        ListTag rows = new ListTag();
        for (com.draroza.combat.CuffGate.Ransom x : com.draroza.combat.CuffGate.ransoms()) {
            // A ransom is listed if this realm is the captor or the captive's realm. If it is
            // both, "held" is true.
            boolean held = r.id.equals(x.captorRealm());
            boolean ours = r.id.equals(x.captiveRealm());
            if (!held && !ours) continue;
            var t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("captive", nz(x.captiveName()));
            t.m_128359_("captor", nz(x.captorName()));
            t.m_128405_("gold", x.priceGold());
            t.m_128379_("held", held);  // true = this realm is the captor
            rows.add(t);
        }
        d.m_128365_("ransoms", rows);
    }

    /* ---------- the map ---------- */

    private static void map(RealmState st, net.minecraft.nbt.CompoundTag d, Realm mine,
                            String dim, int pcx, int pcz) {
        // The grid is 13 by 13 chunks, stored row by row with z in the outer loop. The player's
        // chunk is cell 6*13+6 = 84, and the corner at dx=dz=-6 is cell 0.
        int n = MAP_R * 2 + 1;
        byte[] cells = new byte[n * n];
        Map<String, Integer> index = new LinkedHashMap<>();
        ListTag palette = new ListTag();
        for (int dz = -MAP_R; dz <= MAP_R; dz++) {
            for (int dx = -MAP_R; dx <= MAP_R; dx++) {
                Realm o = RealmClaims.owner(st, dim, pcx + dx, pcz + dz);
                int v = 0;
                if (o != null) {
                    Integer i = index.get(o.id);
                    if (i == null && index.size() < 120) {       // byte palette; realms beyond it draw as 0
                        // Palette indices start at 1 so that 0 can mean unclaimed. 120 entries
                        // still fit in a signed byte.
                        i = index.size() + 1;
                        index.put(o.id, i);
                        var t = new net.minecraft.nbt.CompoundTag();
                        t.m_128359_("n", nz(o.displayName));
                        t.m_128359_("c", color(o));
                        t.m_128359_("rel", relationOf(st, mine, o));
                        palette.add(t);
                    }
                    v = i == null ? 0 : i;
                }
                cells[(dz + MAP_R) * n + (dx + MAP_R)] = (byte) v;
            }
        }
        d.m_128382_("map", cells);
        d.m_128365_("palette", palette);
        // The owner of the player's own chunk is looked up again for the header, giving "" when it
        // is unclaimed.
        Realm here = RealmClaims.owner(st, dim, pcx, pcz);
        d.m_128359_("here", here == null ? "" : here.displayName);
        d.m_128359_("hereRel", here == null ? "" : relationOf(st, mine, here));
        d.m_128405_("pcx", pcx);
        d.m_128405_("pcz", pcz);
    }

    /* ---------- relation for the map ---------- */

    private static String relationOf(RealmState st, Realm mine, Realm o) {
        // Checks run in order: war, then mutual alliance, then liege or vassal bond. A realm both
        // at war and allied shows as "war". A realmless viewer sees every realm as "other".
        if (mine == null) return "other";
        if (o.id.equals(mine.id)) return "own";
        if (Wars.activeBetween(st, mine.id, o.id) != null) return "war";
        if (mine.allies.contains(o.id) && o.allies.contains(mine.id)) return "ally";
        if (o.id.equals(mine.liege) || mine.vassals.contains(o.id)) return "bond";
        return "other";
    }

    private static String color(Realm r) {
        // A realm with no colour, or an empty one, is drawn in the default red.
        return r.color == null || r.color.isEmpty() ? "#b33a3a" : r.color;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /* ---------- the counting house ---------- */

    /** Cap on rows in the market tab. */
    private static final int MARKET_MAX = 400;

    /**
     * Stalls the player owns or may tend, the market of open offers and
     * requests, and the stall at hand. Every distance is computed here, where
     * the coordinates live.
     */
    private static void shops(RealmState st, CompoundTag d, ServerPlayer p, Realm mine) {
        Shop here = ShopCommands.shopAt(st, p);
        // "manage_shops" is not in PERMS, so it is checked here and never appears in the perms
        // bitmask.
        boolean manage = mine != null && Realms.can(mine, p.m_20148_(), "manage_shops");

        ListTag stalls = new ListTag();
        ListTag market = new ListTag();
        for (Shop s : st.shops.values()) {
            boolean own = p.m_20148_().equals(s.ownerUuid);
            // Tending means someone else's stall whose owner is in the viewer's realm, while the
            // viewer holds manage_shops. manage is true only when mine is non-null, so mine.id is
            // reached only then.
            boolean tend = !own && manage && s.ownerUuid != null
                && mine.id.equals(st.playerRealm.get(s.ownerUuid));
            if (own || tend) stalls.add(stall(st, s, p, own, s == here));

            for (Shop.Offer o : s.offers) {
                // The 400-row cap is shared by offers and requests across all shops. continue,
                // rather than break, skips the remaining rows once it is reached.
                if (o.stock <= 0 || market.size() >= MARKET_MAX) continue;
                var t = marketRow(st, s, p, "sell", o.item, o.count, o.price);
                t.m_128405_("n", o.stock);
                market.add(t);
            }
            for (Shop.Request q : s.requests) {
                // A request is hidden once it wants nothing, or when the stall's till cannot pay
                // one lot. A till of 50 against a price of 60 hides it.
                if (q.wanted <= 0 || s.till < q.price || market.size() >= MARKET_MAX) continue;
                var t = marketRow(st, s, p, "buy", q.item, q.count, q.price);
                t.m_128405_("n", q.wanted);
                market.add(t);
            }
        }
        d.m_128365_("stalls", stalls);
        d.m_128365_("market", market);
        // The stall at hand repeats the owner-or-tender test so the client knows whether to show
        // management controls.
        if (here != null) {
            boolean own = p.m_20148_().equals(here.ownerUuid);
            boolean tend = !own && manage && here.ownerUuid != null
                && mine.id.equals(st.playerRealm.get(here.ownerUuid));
            var h = stall(st, here, p, own, true);
            h.m_128379_("manage", own || tend);
            d.m_128365_("stall", h);
        }
    }

    /**
     * Builds the complete view of one stall: every offer, request and barter, including
     * out-of-stock ones, unlike the filtered market rows.
     */
    private static CompoundTag stall(RealmState st, Shop s, ServerPlayer p, boolean own, boolean atHand) {
        var t = new CompoundTag();
        t.m_128359_("key", s.key());
        t.m_128359_("n", nz(s.name));
        t.m_128359_("keeper", nz(s.ownerName));
        Realm r = st.realms.get(s.realmId);
        t.m_128359_("realm", r == null ? "" : r.displayName);
        where(t, s, p);
        t.m_128405_("till", s.till);
        t.m_128359_("tillText", Coins.format(s.till));
        t.m_128379_("own", own);
        t.m_128379_("atHand", atHand);

        ListTag offers = new ListTag();
        ListTag requests = new ListTag();
        ListTag barters = new ListTag();
        for (Shop.Offer o : s.offers) {
            var x = new CompoundTag();
            x.m_128359_("item", nz(o.item));
            x.m_128359_("note", Goods.note(o.proto));
            x.m_128405_("count", o.count);
            x.m_128359_("price", Coins.format(o.price));
            x.m_128405_("stock", o.stock);
            offers.add(x);
        }
        for (Shop.Request q : s.requests) {
            var x = new CompoundTag();
            x.m_128359_("item", nz(q.item));
            x.m_128405_("count", q.count);
            x.m_128359_("price", Coins.format(q.price));
            x.m_128405_("wanted", q.wanted);
            // This tells the client whether the till can currently pay for one lot of this
            // request.
            x.m_128379_("canPay", s.till >= q.price);
            requests.add(x);
        }
        for (Shop.Barter b : s.barters) {
            var x = new CompoundTag();
            x.m_128359_("want", nz(b.wantItem));
            x.m_128405_("wantCount", b.wantCount);
            x.m_128359_("give", nz(b.giveItem));
            x.m_128359_("note", Goods.note(b.giveProto));
            x.m_128405_("giveCount", b.giveCount);
            x.m_128405_("stock", b.stock);
            barters.add(x);
        }
        t.m_128365_("offers", offers);
        t.m_128365_("requests", requests);
        t.m_128365_("barters", barters);
        return t;
    }

    /**
     * Sends both the raw price and its formatted text. The caller adds the stock or wanted count
     * under "n".
     */
    private static CompoundTag marketRow(RealmState st, Shop s, ServerPlayer p, String kind,
                                         String item, int count, int price) {
        var t = new CompoundTag();
        t.m_128359_("kind", kind);
        t.m_128359_("item", nz(item));
        t.m_128405_("count", count);
        t.m_128405_("price", price);
        t.m_128359_("priceText", Coins.format(price));
        t.m_128359_("key", s.key());
        t.m_128359_("stall", nz(s.name));
        t.m_128359_("keeper", nz(s.ownerName));
        Realm r = st.realms.get(s.realmId);
        t.m_128359_("realm", r == null ? "" : r.displayName);
        where(t, s, p);
        return t;
    }

    /** Coordinates and distance; a stall in another dimension reports -1. */
    private static void where(CompoundTag t, Shop s, ServerPlayer p) {
        t.m_128405_("x", s.x);
        t.m_128405_("y", s.y);
        t.m_128405_("z", s.z);
        // Unlike place(), this distance uses all three axes, measured to the stall block's centre.
        // A stall in another dimension reports -1.
        boolean same = p.m_9236_().m_46472_().m_135782_().toString().equals(s.dimension);
        t.m_128405_("dist", same
            ? (int) Math.round(Math.sqrt(p.m_20275_(s.x + 0.5, s.y + 0.5, s.z + 0.5))) : -1);
    }
}
