// Stand-in for Forge 1.20.1: net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (only what Draroza calls).
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
