// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.DustParticleOptions (only what Draroza calls).
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }
}
