// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.FluidState (only what Draroza calls).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: a source of its fluid, or empty. */
public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluid.EMPTY;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }
}
