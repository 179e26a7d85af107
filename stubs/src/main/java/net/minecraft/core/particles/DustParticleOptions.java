// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.DustParticleOptions (only what Draroza calls).
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust; the stand-in keeps neither colour nor size. */
public class DustParticleOptions implements ParticleOptions {
    public DustParticleOptions(Vector3f color, float scale) {
    }
}
