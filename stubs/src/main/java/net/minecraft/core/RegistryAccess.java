// Stand-in for Minecraft 1.20.1: net.minecraft.core.RegistryAccess (only what Draroza calls).
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * A server's registries: the built-in ones, and for any other key (world-gen and other data-pack
 * registries, which no data pack fills here) one registry per key, empty until something registers in it.
 * EMPTY holds none and fails every lookup.
 */
public class RegistryAccess {
    /** EMPTY */
    public static final RegistryAccess f_243945_ = new RegistryAccess(false);

    private final boolean holdsRegistries;
    private final Map<ResourceKey<?>, Registry<?>> dynamic = new ConcurrentHashMap<>();

    public RegistryAccess() {
        this(true);
    }

    private RegistryAccess(boolean holdsRegistries) {
        this.holdsRegistries = holdsRegistries;
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        if (!holdsRegistries) throw new IllegalStateException("Missing registry: " + key);
        Registry<E> builtIn = BuiltInRegistries.byKey((ResourceKey<Registry<E>>) key);
        if (builtIn != null) return builtIn;
        return (Registry<E>) dynamic.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<E>>) key));
    }
}
