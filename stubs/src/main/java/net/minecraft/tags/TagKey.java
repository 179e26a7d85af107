// Stand-in for Minecraft 1.20.1: net.minecraft.tags.TagKey (only what Draroza calls).
package net.minecraft.tags;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A tag id in a registry. There are no data packs here, so tag members are kept by this class: whoever
 * makes a value that belongs to a tag (Blocks, Items, ...) calls {@code tag.add(value)}; {@code contains}
 * answers membership. Equal keys share one member set.
 */
public final class TagKey<T> {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Puts values in this tag. */
    @SafeVarargs
    public final TagKey<T> add(T... values) {
        Set<Object> set = MEMBERS.computeIfAbsent(this, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        Collections.addAll(set, values);
        return this;
    }

    /** Whether the value was put in this tag. */
    public boolean contains(Object value) {
        Set<Object> set = MEMBERS.get(this);
        return set != null && set.contains(value);
    }

    /** Whether anything was ever put in this tag. */
    public boolean isBound() {
        return MEMBERS.containsKey(this);
    }

    /** The members, in the order they were put in. */
    @SuppressWarnings("unchecked")
    public Set<T> values() {
        Set<Object> set = MEMBERS.get(this);
        return set == null ? Set.of() : (Set<T>) Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
