// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.client.LadderRamScreen (opened by its siege screen key).
package com.siegemachinecompat.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The mod's screen for its ladder and ram crews (draws nothing of its own). */
public class LadderRamScreen extends Screen {
    public LadderRamScreen() {
        super(Component.m_237115_("gui.siegemachinecompat.siege_screen"));
    }
}
