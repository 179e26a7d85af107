// Stand-in for Forge 1.20.1: net.minecraftforge.fml.loading.FMLPaths (only what Draroza calls).
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
