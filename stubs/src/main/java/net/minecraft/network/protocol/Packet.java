// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.Packet (only what Draroza calls).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A packet sent over a connection; here a plain data holder. */
public interface Packet<T extends PacketListener> {
}
