// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.ScoutScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class ScoutScreen extends net.minecraft.client.gui.screens.Screen {
}
