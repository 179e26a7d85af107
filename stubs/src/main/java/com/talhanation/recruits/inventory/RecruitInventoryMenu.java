// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.RecruitInventoryMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

public class RecruitInventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
