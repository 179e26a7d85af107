// Stand-in for Minecraft 1.20.1: net.minecraft.core.NonNullList (only what Draroza calls).
package net.minecraft.core;

public class NonNullList<E> {
}
