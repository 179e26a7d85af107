// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Gui (only what Draroza calls).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The in-game HUD (its overlay message is accepted and not shown). */
public class Gui {

    public Gui(Minecraft minecraft) {
    }

    /** setOverlayMessage */
    public void m_93063_(Component message, boolean animateColor) {
    }
}
