// Stand-in for Forge 1.20.1: net.minecraftforge.common.MinecraftForge (only what Draroza calls).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;

public class MinecraftForge {
    /** The game-wide (FORGE) bus. */
    public static final EventBus EVENT_BUS = new EventBus("forge");
}
