// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.repository.PackRepository (only what Draroza calls).
package net.minecraft.server.packs.repository;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The packs that can be switched on: "vanilla" plus "file/<name>" for every folder or zip in the pack
 * folder (none when there is no folder), and the ids switched on, in order.
 */
public class PackRepository {
    private final Path folder;
    private final Set<String> available = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path folder) {
        this.folder = folder;
        m_10506_();
        selected.add("vanilla");
    }

    /** reload: looks at the pack folder again; ids no longer there are switched off. */
    public void m_10506_() {
        available.clear();
        available.add("vanilla");
        File[] files = folder == null ? null : folder.toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() || f.getName().endsWith(".zip")) {
                    available.add("file/" + f.getName());
                }
            }
        }
        selected.retainAll(available);
    }

    /** getAvailableIds */
    public Collection<String> m_10514_() {
        return new ArrayList<>(available);
    }

    /** getSelectedIds */
    public Collection<String> m_10523_() {
        return new ArrayList<>(selected);
    }

    /** setSelected: the given ids that exist, in the given order. */
    public void m_10509_(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            if (available.contains(id) && !selected.contains(id)) {
                selected.add(id);
            }
        }
    }
}
