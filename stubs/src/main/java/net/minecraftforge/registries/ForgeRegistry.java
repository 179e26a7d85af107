// Stand-in for Forge 1.20.1: net.minecraftforge.registries.ForgeRegistry (only what Draroza calls).
package net.minecraftforge.registries;

public class ForgeRegistry<V> {
}
