// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.AbstractWidget (only what Draroza calls).
package net.minecraft.client.gui.components;

public abstract class AbstractWidget implements Renderable, net.minecraft.client.gui.components.events.GuiEventListener {
}
