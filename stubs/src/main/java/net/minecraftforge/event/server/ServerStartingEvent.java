// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerStartingEvent (only what Draroza calls).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
