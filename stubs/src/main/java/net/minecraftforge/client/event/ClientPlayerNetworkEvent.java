// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.ClientPlayerNetworkEvent (only what Draroza calls).
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
}
