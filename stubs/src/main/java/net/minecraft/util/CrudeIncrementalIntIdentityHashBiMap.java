// Stand-in for Minecraft 1.20.1: net.minecraft.util.CrudeIncrementalIntIdentityHashBiMap (only what Draroza calls).
package net.minecraft.util;

public class CrudeIncrementalIntIdentityHashBiMap<K> {
}
