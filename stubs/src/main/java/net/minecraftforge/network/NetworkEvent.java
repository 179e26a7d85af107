// Stand-in for Forge 1.20.1: net.minecraftforge.network.NetworkEvent (only what Draroza calls).
package net.minecraftforge.network;

public class NetworkEvent {
}
