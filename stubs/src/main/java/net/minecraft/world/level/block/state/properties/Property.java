// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.Property (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with its possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String m_61708_() {
        return name;
    }

    /** Whether the value is one this property can take. */
    public boolean accepts(Object value) {
        return valueClass.isInstance(value) && values.contains(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
