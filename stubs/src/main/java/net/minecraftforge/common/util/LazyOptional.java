// Stand-in for Forge 1.20.1: net.minecraftforge.common.util.LazyOptional (only what Draroza calls).
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
