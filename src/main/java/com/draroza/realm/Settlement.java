/*
 * Holds one town's position, tier, block count, counted-entry ledger, governor and three flags,
 * and converts them to and from an NBT compound. save writes each field under a short key and load
 * reads the same keys back, so the two must change together. The flags and the governor are
 * written only when set. Realms.secede reads blocksPlaced to pick a seat and copies the ledger
 * into the new capital.
 */
package com.draroza.realm;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A town under the realm's banner.
 */
public final class Settlement {
    public String id;
    public String name = "";
    public String dimension = "minecraft:overworld";
    public int blockX, blockZ;
    public int chunkX, chunkZ;
    /**
     * When a realm secedes, the carried town with the highest count becomes the new capital.
     */
    public int blocksPlaced;
    /** Distinct hashed entries already counted, so none is counted twice. */
    public final LongOpenHashSet ledger = new LongOpenHashSet();
    /** Founding block height; {@code Integer.MIN_VALUE} when unknown. */
    public int blockY = Integer.MIN_VALUE;
    /** The town's current tier. */
    public String tier = "none";
    /** Whether the founding has been confirmed. */
    public boolean validated;
    /** The appointed governor, if any. */
    public UUID governorUuid;
    public String governorName = "";
    public boolean watch;
    public boolean sealed;
    public boolean colony;

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("name", name);
        t.m_128359_("dim", dimension);
        t.m_128405_("bx", blockX);
        t.m_128405_("by", blockY);
        t.m_128405_("bz", blockZ);
        t.m_128405_("cx", chunkX);
        t.m_128405_("cz", chunkZ);
        t.m_128405_("blocksPlaced", blocksPlaced);
        t.m_128388_("ledger", ledger.toLongArray());
        t.m_128359_("tier", tier);
        t.m_128379_("validated", validated);
        // Flags are written only when true; load reads an absent key as false, so both states
        // round-trip.
        if (watch) t.m_128379_("watch", true);
        if (sealed) t.m_128379_("sealed", true);
        if (colony) t.m_128379_("colony", true);
        // The name is stored only with a UUID, so a town without a governor loads with the empty
        // default name.
        if (governorUuid != null) {
            t.m_128362_("gov", governorUuid);
            t.m_128359_("govName", governorName);
        }
        return t;
    }

    public static Settlement load(CompoundTag t) {
        Settlement s = new Settlement();
        s.id = t.m_128461_("id");
        s.name = t.m_128461_("name");
        s.dimension = t.m_128461_("dim");
        s.blockX = t.m_128451_("bx");
        s.blockZ = t.m_128451_("bz");
        // Without the check a missing key would read as 0, which is a real height.
        s.blockY = t.m_128441_("by") ? t.m_128451_("by") : Integer.MIN_VALUE; // no stored height: unknown
        s.chunkX = t.m_128451_("cx");
        s.chunkZ = t.m_128451_("cz");
        s.blocksPlaced = t.m_128451_("blocksPlaced");
        // The set is rebuilt from the stored long array, one entry per value.
        for (long v : t.m_128467_("ledger"))
            s.ledger.add(v);
        s.tier = t.m_128461_("tier");
        s.validated = t.m_128471_("validated");
        s.watch = t.m_128471_("watch");
        s.sealed = t.m_128471_("sealed");
        s.colony = t.m_128471_("colony");
        if (t.m_128403_("gov")) {
            s.governorUuid = t.m_128342_("gov");
            s.governorName = t.m_128461_("govName");
        }
        return s;
    }
}
