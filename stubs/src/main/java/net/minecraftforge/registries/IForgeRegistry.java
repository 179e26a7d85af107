// Stand-in for Forge 1.20.1: net.minecraftforge.registries.IForgeRegistry (the type of ForgeRegistries' fields).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);

    V getValue(ResourceLocation key);
}
