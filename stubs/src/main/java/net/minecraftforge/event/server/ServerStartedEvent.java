// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerStartedEvent (only what Draroza calls).
package net.minecraftforge.event.server;

public class ServerStartedEvent extends net.minecraftforge.eventbus.api.Event {
}
