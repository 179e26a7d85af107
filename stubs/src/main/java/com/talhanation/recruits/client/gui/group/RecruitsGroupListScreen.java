// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.group.RecruitsGroupListScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui.group;

public class RecruitsGroupListScreen extends net.minecraft.client.gui.screens.Screen {
}
