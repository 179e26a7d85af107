// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}
