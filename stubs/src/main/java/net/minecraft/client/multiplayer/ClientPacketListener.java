// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientPacketListener (only what Draroza calls).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
