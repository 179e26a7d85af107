// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.TextureManager (only what Draroza calls).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Keeps the textures registered, by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    /** register(location, texture): a texture already there under the location is closed. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** register(name, texture): under a fresh "minecraft:dynamic/name_N" location, which is returned. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format("dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    /** release: drops and closes the texture. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null) {
            old.close();
        }
    }
}
