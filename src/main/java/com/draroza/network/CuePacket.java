/*
 * Carries a one-byte cue kind and a file name from the server to the client, where handle queues
 * CuePlayer.play on the client's main thread. The constructor turns a null file into an empty
 * string, so encode always has a string to write.
 */
package com.draroza.network;

import com.draroza.client.CuePlayer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client music cue. The server decides which cue; the client
 *  plays what it receives. */
public final class CuePacket {

    public static final byte MUSIC = 0;
    public static final byte STINGER = 1;
    public static final byte STOP = 2;

    private final byte kind;
    private final String file;

    public CuePacket(byte kind, String file) {
        this.kind = kind;
        this.file = file == null ? "" : file;
    }

    /**
     * Writes the kind byte first and then the file with a 64 limit; decode reads the same fields
     * in the same order with the same limit, so the two must change together.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130072_(file, 64);
    }

    public static CuePacket decode(FriendlyByteBuf buf) {
        return new CuePacket(buf.readByte(), buf.m_130136_(64));
    }

    /**
     * The kind byte is passed through exactly as read; only CuePlayer.play interprets it.
     */
    public static void handle(CuePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> CuePlayer.play(msg.kind, msg.file)));
        context.setPacketHandled(true);
    }
}
