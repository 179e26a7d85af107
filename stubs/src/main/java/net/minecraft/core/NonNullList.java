// Stand-in for Minecraft 1.20.1: net.minecraft.core.NonNullList (only what Draroza calls).
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A list that refuses nulls. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list = new ArrayList<>();

    private NonNullList() {
    }

    /** create: a new empty list. */
    public static <E> NonNullList<E> create() {
        return new NonNullList<>();
    }

    @Override
    public E get(int i) {
        return list.get(i);
    }

    @Override
    public E set(int i, E value) {
        return list.set(i, Objects.requireNonNull(value));
    }

    @Override
    public void add(int i, E value) {
        list.add(i, Objects.requireNonNull(value));
    }

    @Override
    public E remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }
}
