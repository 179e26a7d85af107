// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Renderable (only what Draroza calls).
package net.minecraft.client.gui.components;

public interface Renderable {
}
