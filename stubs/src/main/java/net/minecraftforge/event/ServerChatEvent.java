// Stand-in for Forge 1.20.1: net.minecraftforge.event.ServerChatEvent (only what Draroza calls).
package net.minecraftforge.event;

public class ServerChatEvent extends net.minecraftforge.eventbus.api.Event {
}
