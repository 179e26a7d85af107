// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets one slot of a container on the client (container -2: the player's own inventory). */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack)
        implements Packet<PacketListener> {
}
