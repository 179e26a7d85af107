// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.RecruitMoreScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class RecruitMoreScreen extends net.minecraft.client.gui.screens.Screen {
}
