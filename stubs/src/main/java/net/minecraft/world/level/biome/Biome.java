// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Biome (only what Draroza calls).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A biome; the flat stand-in world has one, minecraft:plains. */
public class Biome {
    private static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));

    public static final Holder<Biome> PLAINS =
        new Holder.Reference<>(ResourceKey.m_135785_(REGISTRY, new ResourceLocation("plains")), new Biome());
}
