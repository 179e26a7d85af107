// Stand-in for Forge 1.20.1: net.minecraftforge.fml.DistExecutor (only what Draroza calls).
package net.minecraftforge.fml;

public class DistExecutor {
}
