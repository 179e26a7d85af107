// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleTypes (only what Draroza calls).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla particles the mod shows, each registered in the particle type registry. */
public class ParticleTypes {
    /** HAPPY_VILLAGER */
    public static final SimpleParticleType f_123744_ = register("happy_villager");
    /** CAMPFIRE_COSY_SMOKE */
    public static final SimpleParticleType f_123778_ = register("campfire_cosy_smoke");

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:" + name, new SimpleParticleType());
    }
}
