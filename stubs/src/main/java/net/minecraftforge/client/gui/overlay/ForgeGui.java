// Stand-in for Forge 1.20.1: net.minecraftforge.client.gui.overlay.ForgeGui (only what Draroza calls).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

/** The in-game HUD that draws the registered overlays. */
public class ForgeGui extends Gui {
    public ForgeGui(Minecraft mc) {
        super(mc);
    }
}
