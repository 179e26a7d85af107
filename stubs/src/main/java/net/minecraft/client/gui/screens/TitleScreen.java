// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.TitleScreen (only what Draroza calls).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The title screen Minecraft shows when no world is loaded. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237115_("narrator.screen.title"));
    }
}
