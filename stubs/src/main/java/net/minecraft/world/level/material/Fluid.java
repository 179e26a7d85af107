// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.Fluid (only what Draroza calls).
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/**
 * A fluid kind. EMPTY, WATER and LAVA are the ones the stand-in world has; water and lava are members of the
 * fluid tags water and lava.
 */
public class Fluid {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    static {
        FluidTags.f_13131_.add(WATER);
        FluidTags.f_13132_.add(LAVA);
    }

    private final String name;

    public Fluid(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
