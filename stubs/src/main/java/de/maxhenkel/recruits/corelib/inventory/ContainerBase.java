// Stand-in for the Recruits corelib: de.maxhenkel.recruits.corelib.inventory.ContainerBase (only what Draroza calls).
package de.maxhenkel.recruits.corelib.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** A menu over an inventory, seen with the player's own inventory. */
public class ContainerBase extends AbstractContainerMenu {
}
