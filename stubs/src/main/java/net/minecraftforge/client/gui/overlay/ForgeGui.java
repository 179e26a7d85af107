// Stand-in for Forge 1.20.1: net.minecraftforge.client.gui.overlay.ForgeGui (only what Draroza calls).
package net.minecraftforge.client.gui.overlay;

public class ForgeGui extends net.minecraft.client.gui.Gui {
}
