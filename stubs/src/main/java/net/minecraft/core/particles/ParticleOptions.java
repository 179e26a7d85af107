// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleOptions (only what Draroza calls).
package net.minecraft.core.particles;

/** What a particle is drawn as; nothing is drawn here. */
public interface ParticleOptions {
}
