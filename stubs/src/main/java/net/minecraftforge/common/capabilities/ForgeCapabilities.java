// Stand-in for Forge 1.20.1: net.minecraftforge.common.capabilities.ForgeCapabilities (only what Draroza calls).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
}
