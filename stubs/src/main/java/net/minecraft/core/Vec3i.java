// Stand-in for Minecraft 1.20.1: net.minecraft.core.Vec3i (only what Draroza calls).
package net.minecraft.core;

public class Vec3i {
}
