// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (only what Draroza calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Templates by id, read from the data packs on the classpath: {@code data/<namespace>/structures/<path>.nbt}
 * (gzip'd NBT). What was read is kept per id, and an id with no file stays absent.
 */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();

    public synchronized Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::read);
    }

    private static Optional<StructureTemplate> read(ResourceLocation id) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StructureTemplateManager.class.getClassLoader();
        String file = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = loader.getResourceAsStream(file)) {
            if (in == null) return Optional.empty();
            StructureTemplate t = new StructureTemplate();
            t.load(NbtIo.readCompressed(in));
            return Optional.of(t);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
