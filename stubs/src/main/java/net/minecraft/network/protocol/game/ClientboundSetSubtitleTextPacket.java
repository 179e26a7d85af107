// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Sets the subtitle under the client's title. */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<PacketListener> {
}
