// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundContainerClosePacket (the client closed a container screen).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The client closed the screen of its open menu containerId. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListenerImpl> {
}
