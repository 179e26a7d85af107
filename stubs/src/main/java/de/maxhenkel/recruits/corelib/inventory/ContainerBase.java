// Stand-in for the Recruits corelib: de.maxhenkel.recruits.corelib.inventory.ContainerBase (only what Draroza calls).
package de.maxhenkel.recruits.corelib.inventory;

public class ContainerBase extends net.minecraft.world.inventory.AbstractContainerMenu {
}
