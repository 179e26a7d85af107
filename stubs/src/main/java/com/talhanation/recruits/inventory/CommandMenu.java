// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.CommandMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** The command screen's menu, server side: it holds no slots. */
public class CommandMenu extends AbstractContainerMenu {
}
