// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.PatrolLeaderScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class PatrolLeaderScreen extends net.minecraft.client.gui.screens.Screen {
}
