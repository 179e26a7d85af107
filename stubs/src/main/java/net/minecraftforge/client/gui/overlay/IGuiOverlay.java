// Stand-in for Forge 1.20.1: net.minecraftforge.client.gui.overlay.IGuiOverlay (only what Draroza calls).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
