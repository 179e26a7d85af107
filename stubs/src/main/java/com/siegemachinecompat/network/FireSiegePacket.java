// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.network.FireSiegePacket (only what Draroza calls).
package com.siegemachinecompat.network;

import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

/** The fire key's packet, client to server; it carries nothing but its sender. Draroza's mixin replaces its handling. */
public class FireSiegePacket {

    /** On the server: the packet is marked handled. */
    public static void handle(FireSiegePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().setPacketHandled(true);
    }
}
