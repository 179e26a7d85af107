package com.draroza.network;

import com.draroza.client.CommandClient;
import com.draroza.command.CommandService;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Draroza command wire protocol. Every decision is server-derived; the
 *  server sends the result to the client as one CompoundTag. */
public final class CommandPacket {

    public final CompoundTag data;

    public CommandPacket(CompoundTag nbt) {
        // A null tag becomes an empty one, so encode and CommandClient always get a tag.
        this.data = nbt == null ? new CompoundTag() : nbt;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(data);
    }

    public static CommandPacket decode(FriendlyByteBuf buf) {
        return new CommandPacket(buf.m_130260_());
    }

    /** Server → command result for the client. */
    public static void handle(CommandPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Queued for the main thread, and it reaches CommandClient only on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> CommandClient.accept(msg.data)));
        context.setPacketHandled(true);
    }

    /** Client → intent only: an action name and its arguments. Everything
     *  else is derived server-side; the client only asks. */
    public static final class Act {
        public final String action;
        public final CompoundTag args;
        public Act(String action, CompoundTag args) {
            // Nulls are replaced so encode never writes null. A missing action reaches
            // CommandService as "".
            this.action = action == null ? "" : action;
            this.args = args == null ? new CompoundTag() : args;
        }
        public void encode(FriendlyByteBuf buf) {
            // The limit of 32 must match the one in decode. A longer action fails there, so action
            // names stay within 32 characters.
            buf.m_130072_(action, 32);
            buf.m_130079_(args);
        }
        public static Act decode(FriendlyByteBuf buf) {
            return new Act(buf.m_130136_(32), buf.m_130260_());
        }
        public static void handle(Act msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer sender = c.getSender();
            // Without a sender nothing runs. Action and args reach CommandService exactly as sent,
            // so every check belongs there.
            if (sender != null) c.enqueueWork(() ->
                    CommandService.handle(sender, msg.action, msg.args));
            c.setPacketHandled(true);
        }
    }
}
