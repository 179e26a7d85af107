// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.RecruitInventoryScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class RecruitInventoryScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<com.talhanation.recruits.inventory.RecruitInventoryMenu> {
}
