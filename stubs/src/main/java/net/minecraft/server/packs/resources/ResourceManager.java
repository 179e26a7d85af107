// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.ResourceManager (only what Draroza calls).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The client's resources: the assets of the loaded mods, read from the class path. */
public interface ResourceManager {

    /** getResource: the asset {@code assets/<namespace>/<path>}, when one is there. */
    default Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
