// Stand-in for Forge 1.20.1: net.minecraftforge.common.util.LazyOptional (only what Draroza calls).
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** A value made on first use by its supplier; empty() holds none. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;
    private boolean resolved;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> instanceSupplier) {
        return instanceSupplier == null ? empty() : new LazyOptional<>(instanceSupplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    private T getValue() {
        if (!resolved && supplier != null) {
            value = supplier.get();
            resolved = true;
        }
        return value;
    }

    public boolean isPresent() {
        // Unlike Forge, whose isPresent only checks for a supplier, this calls the supplier and
        // treats a null result as absent.
        return supplier != null && getValue() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = getValue();
        if (v != null) consumer.accept(v);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(getValue());
    }
}
