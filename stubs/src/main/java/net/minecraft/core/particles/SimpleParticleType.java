// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.SimpleParticleType (a particle with no options).
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType() {
    }
}
