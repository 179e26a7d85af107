package com.draroza.realm;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.nbt.CompoundTag;

/** A realm's capital seat and its save format. */
public final class Capital {
    /** Marks an unset anchor height. */
    public static final int NO_Y = Integer.MIN_VALUE;

    public String name = "";
    public String dimension = "minecraft:overworld";
    public int blockX, blockZ;            // anchor block
    public int chunkX, chunkZ;
    /**
     * Kept apart from 0 because 0 is a real height.
     */
    public int blockY = Capital.NO_Y;     // anchor height, NO_Y until set
    public String tier = "none";
    public boolean validated;
    public boolean everClaimed;
    /** Epoch millis when the capital was placed; 0 if never. */
    public long placedAt;
    public int blocksPlaced;
    /** Packed long entries, saved as a long array. */
    public final LongOpenHashSet ledger   = new LongOpenHashSet();

    /**
     * Either flag means the seat exists. A capital whose placedAt is 0 but that was claimed still
     * counts.
     */
    public boolean isPlaced() { return everClaimed || placedAt > 0L; }

    /**
     * These key names are the save format. Renaming any of them loses that field on load.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("name", name);
        t.m_128359_("dim", dimension);
        t.m_128405_("bx", blockX);
        t.m_128405_("bz", blockZ);
        t.m_128405_("by", blockY);
        t.m_128405_("cx", chunkX);
        t.m_128405_("cz", chunkZ);
        t.m_128359_("tier", tier);
        t.m_128379_("validated", validated);
        t.m_128379_("everClaimed", everClaimed);
        t.m_128356_("placedAt", placedAt);
        t.m_128405_("blocksPlaced", blocksPlaced);
        // The order follows hash-set iteration, so it is not stable between saves.
        t.m_128388_("ledger", ledger.toLongArray());
        return t;
    }
    public static Capital load(CompoundTag t) {
        Capital c = new Capital();
        c.name = t.m_128461_("name");
        c.dimension = t.m_128461_("dim");
        c.blockX = t.m_128451_("bx");
        c.blockZ = t.m_128451_("bz");
        // Only read "by" when present: a missing key reads as 0, which is a real
        // height. NO_Y is the unset sentinel.
        c.blockY = t.m_128441_("by") ? t.m_128451_("by") : Capital.NO_Y;
        c.chunkX = t.m_128451_("cx");
        c.chunkZ = t.m_128451_("cz");
        c.tier = t.m_128461_("tier");
        c.validated = t.m_128471_("validated");
        c.everClaimed = t.m_128471_("everClaimed");
        c.placedAt = t.m_128454_("placedAt");
        c.blocksPlaced = t.m_128451_("blocksPlaced");
        // Values go into a set, so duplicates in the saved array collapse.
        for (long v : t.m_128467_("ledger")) c.ledger.add(v);
        return c;
    }
}
