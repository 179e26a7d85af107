// Stand-in for Forge 1.20.1: net.minecraftforge.fml.ModList (only what Draroza calls).
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;

/** The mods the host loaded (from mods.toml) plus the ones it was told are present. */
public class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    /** The mod's file, or null when the mod is not loaded or has no file here. */
    public IModFileInfo getModFileById(String modId) {
        ModContainer c = mods.get(modId);
        return c == null ? null : c.getModFileInfo();
    }

    /** getModFiles: the files of the loaded mods, each once. */
    public java.util.List<IModFileInfo> getModFiles() {
        return mods.values().stream().map(ModContainer::getModFileInfo).filter(java.util.Objects::nonNull).distinct().toList();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The host adds each mod it loads. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** The host empties the list before it loads again in the same JVM. */
    public void clear() {
        mods.clear();
    }
}
