package com.draroza.network;

import com.draroza.client.ChanceryScreen;
import com.draroza.gui.Chancery;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Chancery wire protocol. Server → client carries everything the screen
 *  needs in one CompoundTag, written with a single NBT write. Client → server
 *  Request asks the server to open the chancery. */
public final class ChanceryPacket {

    public final CompoundTag data;

    public ChanceryPacket(CompoundTag nbt) {
        // A null tag becomes an empty one, so encode always has a tag to write and ChanceryScreen
        // never receives null.
        this.data = nbt == null ? new CompoundTag() : nbt;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(data);
    }

    public static ChanceryPacket decode(FriendlyByteBuf buf) {
        return new ChanceryPacket(buf.m_130260_());
    }

    /** Server → open the chancery on this payload (client). */
    public static void handle(ChanceryPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work runs later on the main thread. The nested supplier keeps ChanceryScreen from
        // being touched unless this side is the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ChanceryScreen.show(msg.data)));
        // Marked handled at once, even though the work is only queued.
        context.setPacketHandled(true);
    }

    /** Client → server: open the chancery. Empty packet; the server resolves
     *  everything from the sender. */
    public static final class Request {
        /**
         * Request has no payload. Encode writes nothing and decode reads nothing, so both must
         * stay empty together.
         */
        public void encode(FriendlyByteBuf buf) {}
        public static Request decode(FriendlyByteBuf buf) {
            return new Request();
        }
        public static void handle(Request msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer sender = c.getSender();
            // The sender is null when this arrives on a client, so the chancery opens only for a
            // known player on the server.
            if (sender != null) c.enqueueWork(() -> Chancery.open(sender));
            c.setPacketHandled(true);
        }
        /** Same request from an outdated client: the server tells the
         *  player to update instead of opening the chancery. */
        public static void handleLegacy(Request msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer sender = c.getSender();
            // Same sender guard as handle; only the server's reply differs.
            if (sender != null) c.enqueueWork(() -> Chancery.outdated(sender));
            c.setPacketHandled(true);
        }
    }
}
