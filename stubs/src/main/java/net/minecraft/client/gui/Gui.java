// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Gui (only what Draroza calls).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The in-game HUD: keeps the overlay (action bar) message last set. */
public class Gui {
    protected final Minecraft minecraft;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** setOverlayMessage */
    public void m_93063_(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    /** The overlay message last set, or null. */
    public Component overlayMessage() {
        return overlayMessage;
    }
}
