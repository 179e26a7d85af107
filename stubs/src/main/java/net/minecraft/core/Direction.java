// Stand-in for Minecraft 1.20.1: net.minecraft.core.Direction (only what Draroza calls).
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
}
