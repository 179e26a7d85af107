// Stand-in for the Recruits corelib: de.maxhenkel.recruits.corelib.inventory.ContainerBase (only what Draroza calls).
package de.maxhenkel.recruits.corelib.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A menu over an inventory, seen with the player's own inventory. */
public class ContainerBase extends AbstractContainerMenu {

    public ContainerBase() {
    }

    public ContainerBase(int containerId) {
        super(containerId);
    }

    /** stillValid: the inventory's menu stays usable. */
    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
