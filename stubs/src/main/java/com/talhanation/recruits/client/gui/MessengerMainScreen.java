// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.MessengerMainScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class MessengerMainScreen extends net.minecraft.client.gui.screens.Screen {
}
