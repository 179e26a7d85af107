// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.CommandMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

public class CommandMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
