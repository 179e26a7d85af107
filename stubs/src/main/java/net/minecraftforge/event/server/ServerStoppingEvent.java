// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerStoppingEvent (only what Draroza calls).
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.eventbus.api.Event {
}
