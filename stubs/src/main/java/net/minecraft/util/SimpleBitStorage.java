// Stand-in for Minecraft 1.20.1: net.minecraft.util.SimpleBitStorage (only what Draroza calls).
package net.minecraft.util;

public class SimpleBitStorage {
}
