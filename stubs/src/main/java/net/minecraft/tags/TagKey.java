// Stand-in for Minecraft 1.20.1: net.minecraft.tags.TagKey (only what Draroza calls).
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A tag id in a registry. The members the game's, Forge's and TFC's data packs give the tags the mod reads
 * are in tags.json beside this class (registry -> tag -> ids, "#id" naming another tag of that registry):
 * a value registered under one of those ids is a member, whenever it was registered. A value without a
 * registry here (a fluid) is put in by whoever makes it, with {@code tag.add(value)}. Equal keys share one
 * member set.
 */
public final class TagKey<T> {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, List<String>>> DATA = readData();
    private static final Map<TagKey<?>, Set<ResourceLocation>> DATA_IDS = new ConcurrentHashMap<>();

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

    private static Map<String, Map<String, List<String>>> readData() {
        try (Reader in = new InputStreamReader(TagKey.class.getResourceAsStream("tags.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, new TypeToken<Map<String, Map<String, List<String>>>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The ids the data give this tag, the tags it names followed. */
    private Set<ResourceLocation> dataIds() {
        return DATA_IDS.computeIfAbsent(this, k -> {
            Set<ResourceLocation> out = new LinkedHashSet<>();
            addIds(DATA.getOrDefault(registry.m_135782_().m_135815_(), Map.of()), location.toString(), out,
                    new LinkedHashSet<>());
            return out;
        });
    }

    private static void addIds(Map<String, List<String>> tags, String tag, Set<ResourceLocation> out, Set<String> seen) {
        if (!seen.add(tag)) return;
        for (String id : tags.getOrDefault(tag, List.of())) {
            if (id.startsWith("#")) addIds(tags, id.substring(1), out, seen);
            else out.add(new ResourceLocation(id));
        }
    }

    /** The registry value of an id, or null when the id is not registered (or the registry not here). */
    private T registered(ResourceLocation id) {
        Registry<T> reg = BuiltInRegistries.byKey(registry);
        return reg == null || !reg.containsKey(id) ? null : reg.get(id);
    }

    /** Whether the value was put in this tag, or is registered under an id the data give it. */
    public boolean contains(Object value) {
        Set<Object> set = MEMBERS.get(this);
        if (set != null && set.contains(value)) return true;
        Registry<T> reg = BuiltInRegistries.byKey(registry);
        @SuppressWarnings("unchecked")
        ResourceLocation id = reg == null || value == null ? null : reg.getKey((T) value);
        return id != null && registered(id) == value && dataIds().contains(id);
    }

    /** Whether the data name this tag or anything was ever put in it. */
    public boolean isBound() {
        return MEMBERS.containsKey(this)
                || DATA.getOrDefault(registry.m_135782_().m_135815_(), Map.of()).containsKey(location.toString());
    }

    /** The members: those put in, in that order, then the registered values of the data's ids. */
    @SuppressWarnings("unchecked")
    public Set<T> values() {
        Set<Object> out = new LinkedHashSet<>(MEMBERS.getOrDefault(this, Set.of()));
        for (ResourceLocation id : dataIds()) {
            T v = registered(id);
            if (v != null) out.add(v);
        }
        return (Set<T>) Collections.unmodifiableSet(out);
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
