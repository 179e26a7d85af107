// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerStartingEvent (only what Draroza calls).
package net.minecraftforge.event.server;

public class ServerStartingEvent extends net.minecraftforge.eventbus.api.Event {
}
