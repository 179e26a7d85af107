// Stand-in for Minecraft 1.20.1: net.minecraft.core.registries.BuiltInRegistries (only what Draroza calls).
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The static registries. Block and item registries default to "minecraft:air", entity types to
 * "minecraft:pig", as in Minecraft. Forge's registries use these same maps.
 */
public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new ConcurrentHashMap<>();

    /** BLOCK */
    public static final Registry<Block> f_256975_ = make("block", "air");
    public static final Registry<Block> BLOCK = f_256975_;
    /** ITEM */
    public static final Registry<Item> f_257033_ = make("item", "air");
    public static final Registry<Item> ITEM = f_257033_;
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = make("entity_type", "pig");
    /** MOB_EFFECT */
    public static final Registry<MobEffect> f_256974_ = make("mob_effect", null);
    public static final Registry<SoundEvent> SOUND_EVENT = make("sound_event", null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make("particle_type", null);

    private static <T> Registry<T> make(String name, String defaultId) {
        ResourceKey<Registry<T>> key = ResourceKey.m_135788_(new ResourceLocation(name));
        Registry<T> r = new Registry<>(key, defaultId == null ? null : new ResourceLocation(defaultId));
        BY_KEY.put(key, r);
        return r;
    }

    /** The built-in registry with that key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BY_KEY.get(key);
    }
}
