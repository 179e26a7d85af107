// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.RecruitHireMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

public class RecruitHireMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
