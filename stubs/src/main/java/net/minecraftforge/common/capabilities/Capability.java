// Stand-in for Forge 1.20.1: net.minecraftforge.common.capabilities.Capability (only what Draroza calls).
package net.minecraftforge.common.capabilities;

/** A named kind of capability; providers answer getCapability with a LazyOptional of it. */
public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
