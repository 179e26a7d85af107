// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.SiegeEngineerScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class SiegeEngineerScreen extends net.minecraft.client.gui.screens.Screen {
}
