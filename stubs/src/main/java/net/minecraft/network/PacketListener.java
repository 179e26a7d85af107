// Stand-in for Minecraft 1.20.1: net.minecraft.network.PacketListener (only what Draroza calls).
package net.minecraft.network;

/** Whoever handles packets on one side of a connection. */
public interface PacketListener {
}
