// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionResult (only what Draroza calls).
package net.minecraft.world;

public enum InteractionResult {
}
