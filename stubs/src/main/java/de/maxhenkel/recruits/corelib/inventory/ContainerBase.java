// Stand-in for the Recruits corelib: de.maxhenkel.recruits.corelib.inventory.ContainerBase (only what Draroza calls).
package de.maxhenkel.recruits.corelib.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A menu over an inventory, seen with the player's own inventory. */
public class ContainerBase extends AbstractContainerMenu {

    protected final int id;
    protected final Container playerInventory;
    protected final Container inventory;

    public ContainerBase(int id, Container playerInventory, Container inventory) {
        this.id = id;
        this.playerInventory = playerInventory;
        this.inventory = inventory;
    }
}
