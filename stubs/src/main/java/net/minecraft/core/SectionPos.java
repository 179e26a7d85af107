// Stand-in for Minecraft 1.20.1: net.minecraft.core.SectionPos (only what Draroza calls).
package net.minecraft.core;

public class SectionPos extends Vec3i {
}
