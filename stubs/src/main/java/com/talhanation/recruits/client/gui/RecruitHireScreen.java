// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.RecruitHireScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class RecruitHireScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<com.talhanation.recruits.inventory.RecruitHireMenu> {
}
