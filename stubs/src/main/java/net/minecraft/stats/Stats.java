// Stand-in for Minecraft 1.20.1: net.minecraft.stats.Stats (only what Draroza calls).
package net.minecraft.stats;

public class Stats {
}
