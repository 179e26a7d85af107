// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.ComponentContents (only what Draroza calls).
package net.minecraft.network.chat;

public interface ComponentContents {
}
