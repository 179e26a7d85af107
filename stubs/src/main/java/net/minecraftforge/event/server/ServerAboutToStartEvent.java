// Stand-in for Forge 1.20.1: net.minecraftforge.event.server.ServerAboutToStartEvent (only what Draroza calls).
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent extends net.minecraftforge.eventbus.api.Event {
}
