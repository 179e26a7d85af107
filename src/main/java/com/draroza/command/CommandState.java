/*
 * Keeps the command layer's ledger as one saved-data entry in the overworld: plans keyed by
 * commander, posts by id, sieges by besieging player, works by seat key, and marches by man.
 * Everything but the approach drafts is written on save as lists of compounds and read back into
 * the same maps, with entries that lack their key dropped on load. The maps are public and mutated
 * directly by the command classes, which must mark the data dirty for changes to be written.
 */
package com.draroza.command;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The command layer's saved data, kept in the overworld's data storage:
 *  — the battle plan of each commander;
 *  — garrison posts;
 *  — company sieges, one per commander;
 *  — siege works and men on the march.
 */
public final class CommandState extends SavedData {
    /**
     * Name of the saved-data entry in the overworld's storage.
     */
    public static final String DATA_NAME = "draroza_command";

    /** Commander UUID → his battle plan. */
    public final Map<UUID, Plan> plans = new LinkedHashMap<>();
    /** Post id → garrison post. */
    public final Map<String, Post> posts = new LinkedHashMap<>();
    /** Besieging player → company siege. */
    public final Map<UUID, Siege> sieges = new LinkedHashMap<>();
    /** Seat key → siege works. */
    public final Map<String, Works> works = new LinkedHashMap<>();
    /** Approach drafts in progress; not saved. */
    public final Map<UUID, Approach> drafts = new HashMap<>();

    /** Man UUID → his march. */
    final Map<UUID, Transfers.March> marches = new LinkedHashMap<>();

    /**
     * Loads the entry on first use, or creates an empty one, through the overworld's data storage,
     * which hands back the same instance on later calls.
     */
    public static CommandState get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CommandState::load, CommandState::new, DATA_NAME);
    }

    /**
     * Never returns null; an unknown player gets a new default plan that is not stored, so edits
     * to it are lost unless it is put into plans.
     */
    public Plan plan(UUID player) {
        Plan p = plans.get(player);
        return p == null ? new Plan() : p;
    }

    /**
     * Writes each map as its own list; plans carry their owner inside the plan tag under "player".
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag pl = new ListTag();
        for (Map.Entry<UUID, Plan> e : plans.entrySet()) {
            CompoundTag t = e.getValue().save();
            t.m_128362_("player", e.getKey());
            pl.add(t);
        }
        tag.m_128365_("plans", pl);

        ListTag ps = new ListTag();
        for (Post p : posts.values()) ps.add(p.save());
        tag.m_128365_("posts", ps);

        ListTag ss = new ListTag();
        for (Siege s : sieges.values()) ss.add(s.save());
        tag.m_128365_("sieges", ss);

        ListTag ws = new ListTag();
        for (Works w : works.values()) ws.add(w.save());
        tag.m_128365_("works", ws);

        ListTag ms = new ListTag();
        long now = System.currentTimeMillis();
        // Each march is written against the current clock, and load reads it back against the
        // clock at load time.
        for (Map.Entry<UUID, Transfers.March> e : marches.entrySet()) ms.add(e.getValue().save(e.getKey(), now));
        tag.m_128365_("marches", ms);
        return tag;
    }

    /**
     * Rebuilds each map in saved order; a later entry with the same key replaces an earlier one.
     */
    public static CommandState load(CompoundTag tag) {
        CommandState s = new CommandState();
        for (Tag e : tag.m_128437_("plans", 10)) {
            // The list was read with compound type 10, so each element is a CompoundTag.
            CompoundTag t = (CompoundTag) e;
            if (t.m_128403_("player")) s.plans.put(t.m_128342_("player"), Plan.load(t));
        }
        for (Tag e : tag.m_128437_("posts", 10)) {
            Post p = Post.load((CompoundTag) e);
            // Posts with an empty id or no owner are dropped.
            if (!p.id.isEmpty() && p.owner != null) s.posts.put(p.id, p);
        }
        for (Tag e : tag.m_128437_("sieges", 10)) {
            Siege g = Siege.load((CompoundTag) e);
            // Sieges are keyed by owner, so one with no owner cannot be stored.
            if (g.owner != null) s.sieges.put(g.owner, g);
        }
        for (Tag e : tag.m_128437_("works", 10)) {
            Works w = Works.load((CompoundTag) e);
            if (!w.seatKey.isEmpty()) s.works.put(w.seatKey, w);
        }
        long now = System.currentTimeMillis();
        for (Tag e : tag.m_128437_("marches", 10)) {
            Transfers.March m = Transfers.March.load((CompoundTag) e, now);
            // A march that loads as null is dropped; the man's UUID comes from the same entry's
            // "man" key.
            if (m != null) s.marches.put(((CompoundTag) e).m_128342_("man"), m);
        }
        // Let the works service know the ledger was reloaded.
        WorksService.changed();
        return s;
    }
}
