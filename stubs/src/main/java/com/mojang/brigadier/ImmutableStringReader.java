// Stand-in for Mojang brigadier: com.mojang.brigadier.ImmutableStringReader (only what Draroza calls).
package com.mojang.brigadier;

/**
 * Lacks brigadier's peek(offset), getRead and the length getters.
 */
public interface ImmutableStringReader {
    String getString();

    int getCursor();

    default boolean canRead(int length) {
        return getCursor() + length <= getString().length();
    }

    default boolean canRead() {
        return canRead(1);
    }

    default char peek() {
        return getString().charAt(getCursor());
    }

    default String getRemaining() {
        return getString().substring(getCursor());
    }
}
