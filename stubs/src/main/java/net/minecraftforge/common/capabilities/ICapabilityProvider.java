// Stand-in for Forge 1.20.1: net.minecraftforge.common.capabilities.ICapabilityProvider (only what Draroza calls).
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Something that may expose capabilities. By default it exposes none; a stand-in that holds one
 * (e.g. a container block entity's item handler) overrides getCapability(cap, side).
 */
public interface ICapabilityProvider {
    default <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return LazyOptional.empty();
    }

    default <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }
}
