// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundContainerClickPacket (a click on an open container screen).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ClickType;

/** The client clicked slot slotNum of its open menu containerId with buttonNum (0 left, 1 right), as clickType. */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType)
        implements Packet<ServerGamePacketListenerImpl> {
}
