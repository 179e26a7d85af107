// Stand-in for Forge 1.20.1: net.minecraftforge.client.gui.overlay.IGuiOverlay (only what Draroza calls).
package net.minecraftforge.client.gui.overlay;

public interface IGuiOverlay {
}
