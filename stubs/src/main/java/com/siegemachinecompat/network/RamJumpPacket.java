// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.network.RamJumpPacket (only what Draroza calls).
package com.siegemachinecompat.network;

import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

/** The ram jump key's packet, client to server; it carries nothing but its sender. Draroza's mixin replaces its handling. */
public class RamJumpPacket {

    /** On the server: the packet is marked handled. */
    public static void handle(RamJumpPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().setPacketHandled(true);
    }
}
