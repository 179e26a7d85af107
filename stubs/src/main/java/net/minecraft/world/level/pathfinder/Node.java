// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Node (only what Draroza calls).
package net.minecraft.world.level.pathfinder;

public class Node {
}
