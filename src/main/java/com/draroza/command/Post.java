package com.draroza.command;

import com.draroza.siege.WallWalk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/**
 * A post: a place where a player's recruits stand, with its companies, its
 * members and running state. Only identity, position, members and the fief
 * fields are saved.
 */
public final class Post {

    public String id = "";
    /** The owning player ({@code null} when unknown). */
    public UUID owner;
    public String ownerName = "";
    /** The post's companies, by group id. */
    public final List<UUID> groups = new ArrayList<>();
    public String name = "";
    public String dim = "minecraft:overworld";
    /** Block position of the post. */
    public int x, y, z;
    public long created;
    /** Member uuid → an optional linked uuid ({@code null} when none). */
    public final Map<UUID, UUID> members = new LinkedHashMap<>();
    /** {@code "point"} or {@code "fief"}; only a fief saves it. */
    public String kind = "point";
    /** Seat key and name, saved for fiefs. */
    public String seatKey = "";
    public String seatName = "";
    /** Realm id, saved for fiefs. */
    public String realmId = "";

    /** Whether this post is a fief. */
    public boolean fief() { return "fief".equals(kind); }

    /* ---- Running state, not saved ---- */
    public final Map<UUID, Long> marks = new HashMap<>();
    public final Map<UUID, Integer> leg = new HashMap<>();
    public final Map<UUID, Long> legSince = new HashMap<>();
    public final Map<UUID, Vec3> duty = new HashMap<>();
    public int radius = -1;
    public final List<Vec3> route = new ArrayList<>();
    public final Set<Integer> badLegs = new java.util.HashSet<>();
    public final List<Vec3> gates = new ArrayList<>();
    public final Map<UUID, String> role = new HashMap<>();
    public final Map<UUID, UUID> respond = new HashMap<>();
    public final Map<UUID, Long> respondSince = new HashMap<>();
    public long bellUntil;
    public String alarm = "";
    public int intruders;
    public int nSeat;
    public int nGate;
    public int nWalk;
    public final Map<UUID, Long> told = new HashMap<>();
    public long toldBell;
    public String lost;
    public final Map<UUID, WallWalk.State> walkState = new HashMap<>();
    public final Set<UUID> shieldsDown = new java.util.HashSet<>();
    public long toldBreach;

    /**
     * Only the fields below are written; the running state comes back empty on load.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        // A null owner writes no key, and load then leaves owner null.
        if (owner != null) t.m_128362_("owner", owner);
        t.m_128359_("ownerName", ownerName);
        ListTag gs = new ListTag();
        for (UUID g : groups) { CompoundTag c = new CompoundTag(); c.m_128362_("u", g); gs.add(c); }
        t.m_128365_("groups", gs);
        t.m_128359_("name", name);
        t.m_128359_("dim", dim);
        // Position is a three-int array; load ignores any other length and keeps 0, 0, 0.
        t.m_128385_("pos", new int[]{x, y, z});
        t.m_128356_("created", created);
        ListTag ms = new ListTag();
        for (var e : members.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("u", e.getKey());
            // A null link writes no g key; load turns a missing g back into null.
            if (e.getValue() != null) c.m_128362_("g", e.getValue());
            ms.add(c);
        }
        t.m_128365_("members", ms);
        // A non-fief writes no kind, so any kind other than fief reloads as point.
        if (fief()) {
            t.m_128359_("kind", kind);
            t.m_128359_("seat", seatKey);
            t.m_128359_("seatName", seatName);
            t.m_128359_("realm", realmId);
        }
        return t;
    }

    /** Reads what {@link #save} wrote. */
    public static Post load(CompoundTag t) {
        Post p = new Post();
        p.id = t.m_128461_("id");
        if (t.m_128403_("owner")) p.owner = t.m_128342_("owner");
        p.ownerName = t.m_128461_("ownerName");
        ListTag gs = t.m_128437_("groups", 10);
        for (int i = 0; i < gs.size(); i++) {
            // Group entries without a u are dropped; duplicates are kept, since groups is a list.
            if (gs.m_128728_(i).m_128403_("u")) p.groups.add(gs.m_128728_(i).m_128342_("u"));
        }
        p.name = t.m_128461_("name");
        // An absent dim keeps the overworld default.
        if (t.m_128441_("dim")) p.dim = t.m_128461_("dim");
        int[] pos = t.m_128465_("pos");
        if (pos.length == 3) { p.x = pos[0]; p.y = pos[1]; p.z = pos[2]; }
        p.created = t.m_128454_("created");
        ListTag ms = t.m_128437_("members", 10);
        for (int i = 0; i < ms.size(); i++) {
            CompoundTag c = ms.m_128728_(i);
            // A later entry for the same member replaces the earlier link but keeps the first
            // position.
            if (c.m_128403_("u")) p.members.put(c.m_128342_("u"), c.m_128403_("g") ? c.m_128342_("g") : null);
        }
        // Seat and realm fields are read only for a fief, matching what save wrote.
        if ("fief".equals(t.m_128461_("kind"))) {
            p.kind = "fief";
            p.seatKey = t.m_128461_("seat");
            p.seatName = t.m_128461_("seatName");
            p.realmId = t.m_128461_("realm");
        }
        return p;
    }
}
