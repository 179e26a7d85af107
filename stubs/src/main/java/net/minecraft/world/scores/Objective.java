// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Objective (only what Draroza calls).
package net.minecraft.world.scores;

public class Objective {
}
