// Stand-in for Forge 1.20.1: net.minecraftforge.server.ServerLifecycleHooks (only what Draroza calls).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    /** The running server (the host sets it when it creates one, and clears it when it stops). */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
