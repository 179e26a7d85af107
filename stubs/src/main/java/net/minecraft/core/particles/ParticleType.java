// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleType (only what Draroza calls).
package net.minecraft.core.particles;

/** A kind of particle (registered in the particle type registry). */
public class ParticleType<T extends ParticleOptions> {
    public ParticleType() {
    }
}
