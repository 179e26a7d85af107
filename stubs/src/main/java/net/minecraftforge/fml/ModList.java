// Stand-in for Forge 1.20.1: net.minecraftforge.fml.ModList (only what Draroza calls).
package net.minecraftforge.fml;

public class ModList {
}
