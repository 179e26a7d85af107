// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.toasts.ToastComponent (only what Draroza calls).
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}
