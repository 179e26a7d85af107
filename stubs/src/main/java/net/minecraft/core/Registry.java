// Stand-in for Minecraft 1.20.1: net.minecraft.core.Registry (only what Draroza calls).
package net.minecraft.core;

public class Registry<T> {
}
