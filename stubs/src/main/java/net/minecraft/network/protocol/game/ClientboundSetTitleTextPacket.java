// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}
