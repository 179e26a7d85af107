/*
 * Carries one packed block position and its dig speed from the server to the client. handle hands
 * both values to DigMirrorClient.accept on the client's main thread.
 */
package com.draroza.network;

import com.draroza.client.DigMirrorClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the authoritative dig speed of one block (packed
 *  position), for the client-side break mirror. */
public final class DigSpeedPacket {

    public final long pos;
    public final float speed;

    public DigSpeedPacket(long pos, float speed) {
        this.pos = pos;
        this.speed = speed;
    }

    /**
     * Fixed 12-byte layout: an 8-byte long followed by a 4-byte float. decode reads the fields in
     * the same order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(pos);
        buf.writeFloat(speed);
    }

    public static DigSpeedPacket decode(FriendlyByteBuf buf) {
        return new DigSpeedPacket(buf.readLong(), buf.readFloat());
    }

    public static void handle(DigSpeedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The DistExecutor wrapper runs the call only on the client dist, so the client class is
        // never touched on a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> DigMirrorClient.accept(msg.pos, msg.speed)));
        c.setPacketHandled(true);
    }
}
