// Stand-in for Minecraft 1.20.1: net.minecraft.Util (only what Draroza calls).
package net.minecraft;

public class Util {
}
