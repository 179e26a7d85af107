// Stand-in for Minecraft 1.20.1: net.minecraft.ChatFormatting (only what Draroza calls).
package net.minecraft;

public enum ChatFormatting {
}
