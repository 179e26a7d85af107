// Stand-in for Minecraft 1.20.1: net.minecraft.core.Holder (only what Draroza calls).
package net.minecraft.core;

public interface Holder<T> {
}
