// Stand-in for Minecraft 1.20.1: net.minecraft.core.Holder (only what Draroza calls).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value with, where it has one, its registry key. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(tag): whether the value is a member of the tag. */
    default boolean m_203656_(TagKey<T> tag) {
        return tag.contains(m_203334_());
    }

    /**
     * A holder of a registered value: its key comes from the registry it is in (looked up when asked), or is
     * given outright for a value without a registry here (e.g. a biome).
     */
    class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final ResourceKey<T> key;
        private final T value;

        public Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.key = null;
            this.value = value;
        }

        public Reference(ResourceKey<T> key, T value) {
            this.registry = null;
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Optional<ResourceKey<T>> m_203543_() {
            if (key != null) return Optional.of(key);
            if (registry == null) return Optional.empty();
            ResourceLocation id = registry.getKey(value);
            if (id == null || registry.get(id) != value) return Optional.empty();
            return Optional.of(ResourceKey.m_135785_((ResourceKey<Registry<T>>) registry.key(), id));
        }

        @Override
        public String toString() {
            return "Reference{" + m_203543_().map(Object::toString).orElse("unbound") + "=" + value + "}";
        }
    }
}
