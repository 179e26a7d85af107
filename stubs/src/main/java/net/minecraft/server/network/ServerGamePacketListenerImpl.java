// Stand-in for Minecraft 1.20.1: net.minecraft.server.network.ServerGamePacketListenerImpl (only what Draroza calls).
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
