// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** Title timings in ticks: fade in, stay, fade out. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<PacketListener> {
}
