// Stand-in for Forge 1.20.1: net.minecraftforge.registries.ForgeRegistries (only what Draroza calls).
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Forge's registries, each backed by the same map as its BuiltInRegistries counterpart. */
public class ForgeRegistries {
    /**
     * These wrappers only answer getKey and getValue, while Forge's registries also register,
     * iterate and check entries.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(BuiltInRegistries.SOUND_EVENT);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES =
            new ForgeRegistry<>(BuiltInRegistries.PARTICLE_TYPE);

    public static final class Keys {
        public static final ResourceKey<Registry<Item>> ITEMS = Registries.f_256913_;
    }
}
