// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleType (only what Draroza calls).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
