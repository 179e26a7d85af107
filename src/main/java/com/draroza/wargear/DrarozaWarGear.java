package com.draroza.wargear;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

/**
 * Mod entry point; registers the armour rebalance handler.
 */
@Mod("warspirewargear")
public class DrarozaWarGear {

    public DrarozaWarGear() {
        // An instance is registered because the @SubscribeEvent handler is non-static.
        MinecraftForge.EVENT_BUS.register(new ArmorRebalance());
    }
}
