/*
 * Holds one camp's server-side state in public mutable fields and converts it to and from a
 * CompoundTag. save writes each scalar under a short key, each collection as a list of small
 * compound entries, and props as two parallel long arrays. load reads the same keys back and fills
 * in defaults where a value is empty, zero or missing. Grudge entries share one layout, so both
 * grudge maps are decoded by the same helper, grudgeOf.
 */
package com.draroza.camps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** One camp's persisted server-side state. */
public final class Camp {

    /**
     * A mutable grudge record, written by save and read by grudgeOf under the keys n (count), t
     * (untilMs) and l (live), whether it sits in grudges or loneGrudges.
     */
    public static final class Grudge {
        /** How many times the grudge has been recorded. */
        public int count;
        /**
         * Wall-clock expiry in milliseconds, on the same scale as System.currentTimeMillis;
         * grudgeOf defaults it to now plus CampConfig.GRUDGE_BASE_MS.
         */
        public long untilMs;
        /** Whether the grudge is active. */
        public boolean live;
    }

    /**
     * A null id is saved as an empty string; load passes the id to Camps.nameOf when the saved
     * name is empty.
     */
    public String id;
    public String name;
    /**
     * load also falls back to this overworld value when the saved dimension string is empty.
     */
    public String dimension = "minecraft:overworld";
    public int x, y, z;
    public byte archetype;
    /**
     * Only the value 1 counts as hostile in hostile(); bornHostile is kept apart so the starting
     * stance survives later stance changes.
     */
    public byte stance;
    /** The stance the camp was born with (persisted across restarts). */
    public boolean bornHostile;
    /**
     * load raises any saved size below 1 to 1, so a saved 0 or -3 comes back as 1.
     */
    public int size;
    /**
     * A null wood is saved as "oak", and an empty saved string loads as "oak", so this field is
     * never empty after a load.
     */
    public String wood = "oak";
    public String design = "";
    public int footprint;
    public int tierSize;               // 0 = unset, falls back to footprint on load
    public int volume;
    public long createdMs;
    public long populatedMs;
    public long repopulateAtMs;
    public long lastSeenMs;
    public boolean doomed;
    public long doomedAtMs;
    /**
     * A LinkedHashSet, so a repeated UUID is stored once and the saved list keeps insertion order.
     */
    public final Set<UUID> ghosts = new LinkedHashSet<>();
    public int wipes;
    /** The wipes count the camp was last stocked for. */
    public int stockedFor;
    public long lastWipeMs;
    public final List<long[]> props = new ArrayList<>(); // [pos, blockId]
    public final Map<String, Grudge> grudges = new LinkedHashMap<>();
    /** Grudges held against individual UUIDs. */
    public final Map<UUID, Grudge> loneGrudges = new LinkedHashMap<>();
    /** Wanted players, by player → expiry time. */
    public final Map<UUID, Long> wanted = new LinkedHashMap<>();
    /** Kill counts per UUID at this camp. */
    public final Map<UUID, Integer> kills = new HashMap<>();
    /** Hire counts per UUID at this camp. */
    public final Map<UUID, Integer> hires = new HashMap<>();
    /** Raid entries per UUID → time. */
    public final Map<UUID, Long> raids = new LinkedHashMap<>();
    /** Whether the camp has been built. */
    public boolean built;

    public boolean hostile() { return stance == 1; }

    public String teamName() { return Camps.TEAM_PREFIX + id; }

    /**
     * Builds a Grudge from one saved entry; save always writes n, so the default branch (count 1,
     * live, expiring GRUDGE_BASE_MS from now) applies only to entries without an n key.
     */
    private static Grudge grudgeOf(CompoundTag t) {
        Grudge g = new Grudge();
        if (t.m_128441_("n")) { g.count = t.m_128451_("n"); g.untilMs = t.m_128454_("t"); g.live = t.m_128471_("l"); }
        else { g.count = 1; g.untilMs = System.currentTimeMillis() + CampConfig.GRUDGE_BASE_MS; g.live = true; }
        return g;
    }

    /**
     * Null id, name, wood and design are replaced before writing, so every string key gets a
     * value.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id == null ? "" : id);
        t.m_128359_("name", name == null ? "" : name);
        t.m_128359_("dim", dimension);
        t.m_128405_("x", x); t.m_128405_("y", y); t.m_128405_("z", z);
        t.m_128344_("arch", archetype); t.m_128344_("stance", stance);
        t.m_128379_("born", bornHostile);
        t.m_128405_("size", size);
        t.m_128359_("wood", wood == null ? "oak" : wood);
        t.m_128359_("design", design == null ? "" : design);
        t.m_128405_("footprint", footprint);
        t.m_128405_("volume", volume);
        t.m_128405_("tierSize", tierSize);
        t.m_128356_("created", createdMs); t.m_128356_("pop", populatedMs);
        t.m_128356_("repop", repopulateAtMs); t.m_128356_("seen", lastSeenMs);
        t.m_128379_("doomed", doomed); t.m_128356_("doomedAt", doomedAtMs);
        t.m_128405_("wipes", wipes); t.m_128405_("stockedFor", stockedFor); t.m_128356_("lastWipe", lastWipeMs);
        t.m_128379_("built", built);
        ListTag g = new ListTag();
        for (UUID u : ghosts) { CompoundTag c = new CompoundTag(); c.m_128362_("u", u); g.add(c); }
        t.m_128365_("ghosts", g);
        ListTag gr = new ListTag();
        for (Map.Entry<String, Grudge> e : grudges.entrySet()) {
            CompoundTag c = new CompoundTag(); c.m_128359_("r", e.getKey()); c.m_128405_("n", e.getValue().count); c.m_128356_("t", e.getValue().untilMs); c.m_128379_("l", e.getValue().live);
            gr.add(c);
        }
        t.m_128365_("grudges", gr);
        ListTag wn = new ListTag();
        for (Map.Entry<UUID, Long> e : wanted.entrySet()) {
            CompoundTag w = new CompoundTag(); w.m_128362_("u", e.getKey()); w.m_128356_("t", e.getValue());
            wn.add(w);
        }
        t.m_128365_("wanted", wn);
        ListTag lg = new ListTag();
        for (Map.Entry<UUID, Grudge> e : loneGrudges.entrySet()) {
            CompoundTag c = new CompoundTag(); c.m_128362_("u", e.getKey()); c.m_128405_("n", e.getValue().count); c.m_128356_("t", e.getValue().untilMs); c.m_128379_("l", e.getValue().live);
            lg.add(c);
        }
        t.m_128365_("lone", lg);
        ListTag k = new ListTag();
        for (Map.Entry<UUID, Integer> e : kills.entrySet()) { CompoundTag c = new CompoundTag(); c.m_128362_("u", e.getKey()); c.m_128405_("n", e.getValue()); k.add(c); }
        t.m_128365_("kills", k);
        ListTag hr = new ListTag();
        for (Map.Entry<UUID, Integer> e : hires.entrySet()) { CompoundTag c = new CompoundTag(); c.m_128362_("u", e.getKey()); c.m_128405_("n", e.getValue()); hr.add(c); }
        t.m_128365_("hires", hr);
        ListTag rd = new ListTag();
        for (Map.Entry<UUID, Long> e : raids.entrySet()) { CompoundTag w = new CompoundTag(); w.m_128362_("u", e.getKey()); w.m_128356_("t", e.getValue()); rd.add(w); }
        t.m_128365_("raids", rd);
        // props are split by index into two arrays, with the position at index i of propPos and
        // the block id at index i of propId; load pairs them back by index.
        long[] pp = new long[props.size()];
        long[] pb = new long[props.size()];
        for (int i = 0; i < props.size(); i++) { pp[i] = props.get(i)[0]; pb[i] = props.get(i)[1]; }
        t.m_128388_("propPos", pp);
        t.m_128388_("propId", pb);
        return t;
    }

    /**
     * Builds a fresh Camp; collection fields start empty and are only added to, so each saved
     * entry appears once per distinct key.
     */
    public static Camp load(CompoundTag t) {
        Camp c = new Camp();
        c.id = t.m_128461_("id");
        c.name = t.m_128461_("name");
        // An empty saved name is regenerated from the id rather than left blank.
        if (c.name.isEmpty()) c.name = Camps.nameOf(c.id);
        String dim = t.m_128461_("dim");
        c.dimension = dim.isEmpty() ? "minecraft:overworld" : dim;
        c.x = t.m_128451_("x"); c.y = t.m_128451_("y"); c.z = t.m_128451_("z");
        c.archetype = t.m_128445_("arch"); c.stance = t.m_128445_("stance");
        c.bornHostile = t.m_128471_("born");
        c.size = Math.max(1, t.m_128451_("size"));
        String wood = t.m_128461_("wood");
        c.wood = wood.isEmpty() ? "oak" : wood;
        c.design = t.m_128461_("design");
        c.footprint = t.m_128451_("footprint");
        c.volume = t.m_128451_("volume");
        c.tierSize = t.m_128451_("tierSize");
        if (c.tierSize == 0) c.tierSize = c.footprint;
        c.createdMs = t.m_128454_("created");
        c.populatedMs = t.m_128454_("pop");
        c.repopulateAtMs = t.m_128454_("repop");
        c.lastSeenMs = t.m_128454_("seen");
        c.doomed = t.m_128471_("doomed");
        c.doomedAtMs = t.m_128454_("doomedAt");
        c.wipes = t.m_128451_("wipes");
        // Defaulting to wipes makes stockedFor equal to wipes for a camp saved without that key.
        c.stockedFor = t.m_128441_("stockedFor") ? t.m_128451_("stockedFor") : c.wipes; // missing key: treat as stocked for the current wipes
        c.lastWipeMs = t.m_128454_("lastWipe");
        c.built = t.m_128471_("built");
        for (Tag e : t.m_128437_("ghosts", 10))
            c.ghosts.add(((CompoundTag) e).m_128342_("u"));
        // Grudge entries are keyed by their r string; a repeated r overwrites the earlier entry,
        // so the last one read wins.
        for (Tag e : t.m_128437_("grudges", 10))
            c.grudges.put(((CompoundTag) e).m_128461_("r"), grudgeOf((CompoundTag) e));
        for (Tag e : t.m_128437_("lone", 10))
            c.loneGrudges.put(((CompoundTag) e).m_128342_("u"), grudgeOf((CompoundTag) e));
        for (Tag e : t.m_128437_("wanted", 10))
            c.wanted.put(((CompoundTag) e).m_128342_("u"), ((CompoundTag) e).m_128454_("t"));
        for (Tag e : t.m_128437_("kills", 10)) {
            CompoundTag k = (CompoundTag) e;
            c.kills.put(k.m_128342_("u"), k.m_128451_("n"));
        }
        for (Tag e : t.m_128437_("hires", 10)) {
            CompoundTag h = (CompoundTag) e;
            c.hires.put(h.m_128342_("u"), h.m_128451_("n"));
        }
        for (Tag e : t.m_128437_("raids", 10)) {
            CompoundTag rr = (CompoundTag) e;
            c.raids.put(rr.m_128342_("u"), rr.m_128454_("t"));
        }
        // When propPos is absent, props are read from a props list whose entries hold the position
        // under p and the block id under b.
        if (t.m_128441_("propPos")) {
            long[] pp = t.m_128467_("propPos");
            long[] pb = t.m_128467_("propId");
            // The shorter array bounds the loop; for example, 3 positions with 2 ids give 2 props,
            // and the unmatched third position is dropped.
            int n = Math.min(pp.length, pb.length);
            for (int i = 0; i < n; i++) c.props.add(new long[]{pp[i], pb[i]});
        } else {
            for (Tag e : t.m_128437_("props", 10)) {
                CompoundTag p = (CompoundTag) e;
                c.props.add(new long[]{p.m_128454_("p"), p.m_128454_("b")});
            }
        }
        return c;
    }
}
