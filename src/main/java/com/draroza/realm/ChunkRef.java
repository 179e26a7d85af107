package com.draroza.realm;

import net.minecraft.nbt.CompoundTag;

/** A reference to a world chunk (dimension id + chunk coords). Part of the NBT contract. */
public final class ChunkRef {
    public String dimension;
    public int x, z;

    /**
     * The default is chunk (0,0) in the overworld.
     */
    public ChunkRef() { this("minecraft:overworld", 0, 0); }
    public ChunkRef(String dimension, int x, int z) { this.dimension = dimension; this.x = x; this.z = z; }

    /**
     * Gives strings like "minecraft:overworld;3;-5". Changing the separator or the order changes
     * every key.
     */
    public String key() { return dimension + ";" + x + ";" + z; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("dim", dimension);
        t.m_128405_("x", x);
        t.m_128405_("z", z);
        return t;
    }

    public static ChunkRef load(CompoundTag t) {
        return new ChunkRef(t.m_128461_("dim"), t.m_128451_("x"), t.m_128451_("z"));
    }
}
