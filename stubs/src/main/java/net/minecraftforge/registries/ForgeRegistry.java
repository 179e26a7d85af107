// Stand-in for Forge 1.20.1: net.minecraftforge.registries.ForgeRegistry (only what Draroza calls).
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/**
 * Forge's view of a vanilla registry: reads and writes go to the same map-backed Registry that
 * BuiltInRegistries holds. Aliases send an unregistered id to another id.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.getKey(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        ResourceLocation k = key;
        for (int hops = 0; hops < 16 && !registry.containsKey(k) && aliases.containsKey(k); hops++) {
            k = aliases.get(k);
        }
        return registry.get(k);
    }

    /** Makes from stand for to (where from itself is not registered). */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }
}
