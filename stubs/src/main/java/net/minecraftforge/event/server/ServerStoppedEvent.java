// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerStoppedEvent (only what Draroza calls).
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends net.minecraftforge.eventbus.api.Event {
}
