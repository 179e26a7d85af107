// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Button (only what Draroza calls).
package net.minecraft.client.gui.components;

public class Button extends AbstractWidget {
}
