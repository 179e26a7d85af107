// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a title on the client's screen. */
public record ClientboundSetTitleTextPacket(Component text) implements Packet<PacketListener> {
}
