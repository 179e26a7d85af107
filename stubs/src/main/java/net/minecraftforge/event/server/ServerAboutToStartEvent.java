// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerAboutToStartEvent (only what Draroza calls).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
