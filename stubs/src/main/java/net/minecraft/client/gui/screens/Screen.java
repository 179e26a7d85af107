// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.Screen (only what Draroza calls).
package net.minecraft.client.gui.screens;

public abstract class Screen implements net.minecraft.client.gui.components.Renderable {
}
