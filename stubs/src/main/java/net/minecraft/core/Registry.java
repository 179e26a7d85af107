// Stand-in for Minecraft 1.20.1: net.minecraft.core.Registry (only what Draroza calls).
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A map-backed registry: id <-> value. A registry made with a default id (as Minecraft's block, item and
 * entity type registries are) answers that id's value for an unknown id, and that id for an unknown value.
 * Registering an id again replaces its value (the host may start more than once in one JVM).
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.put(id, value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }

    private void put(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null && old != value) byValue.remove(old);
        byValue.put(value, id);
    }

    /** get(id): the value, the default id's value for an unknown id, or null. */
    public T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        if (v == null && defaultId != null) v = byId.get(defaultId);
        return v;
    }

    public T get(ResourceLocation id) {
        return m_7745_(id);
    }

    /** getKey(value): its id, the default id for an unknown value, or null. */
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    /** containsKey(id) */
    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public boolean containsKey(ResourceLocation id) {
        return m_7804_(id);
    }

    /** keySet */
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** getTag: the tag's members as holders, or empty when nothing was ever put in the tag. */
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        if (!tag.isBound()) return Optional.empty();
        HolderSet.Named<T> set = new HolderSet.Named<>(tag);
        for (T v : tag.values()) set.add(new Holder.Reference<>(this, v));
        return Optional.of(set);
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
