// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.CommandScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

public class CommandScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<com.talhanation.recruits.inventory.CommandMenu> {
}
