// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.ClickEvent (only what Draroza calls).
package net.minecraft.network.chat;

public class ClickEvent {
}
