// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.feature.ConfiguredFeature (only what Draroza calls).
package net.minecraft.world.level.levelgen.feature;

/** A world-gen feature with its configuration (FC: the configuration's type, F: the feature's). */
public final class ConfiguredFeature<FC, F> {
    private final FC config;

    public ConfiguredFeature(FC config) {
        this.config = config;
    }

    /** config */
    public FC f_65378_() {
        return config;
    }
}
