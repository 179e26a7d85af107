// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.Property (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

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

    /** getName(value): the value as a save writes it. */
    public String m_6940_(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** getValue(name): the value a save wrote, when it is one of this property's. */
    public Optional<T> m_6215_(String name) {
        return values.stream().filter(v -> m_6940_(v).equals(name)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
