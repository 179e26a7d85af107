// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.DimensionDataStorage (only what Draroza calls).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A dimension's SavedData, each in <dataFolder>/<name>.dat, read on first use and kept in memory. */
public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return computeIfAbsent(load, create, name);
    }

    /**
     * The data kept under name: the one already in memory, else the one read from its file, else a new
     * one from create (which is then kept and written on the next save).
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData known = cache.get(name);
        if (known != null) {
            return (T) known;
        }
        T data = read(load, name);
        if (data == null) {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        File file = file(name);
        if (!file.exists()) {
            return null;
        }
        try {
            return load.apply(NbtIo.readCompressed(file).m_128469_("data"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read data " + file, e);
        }
    }

    /** save */
    public void m_78151_() {
        save();
    }

    /** Writes every dirty SavedData to its file, making the data folder when needed. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue().m_77764_()) {
                dataFolder.mkdirs();
                e.getValue().m_77757_(file(e.getKey()));
            }
        }
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }
}
