// Stand-in for Minecraft 1.20.1: net.minecraft.tags.FluidTags (only what Draroza calls).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** Tag keys; their members are kept in TagKey (add/contains). */
public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("fluid"));

    /** WATER */
    public static final TagKey<Fluid> f_13131_ = create("water");
    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = create("lava");

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(name));
    }
}
