// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.network.ServerboundModifyFlagBlockPacket (only what Draroza calls).
package rbasamoyai.betsyross.network;

import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.PacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import rbasamoyai.betsyross.flags.FlagBlockEntity;

/** A player sets the flag shown by the flag block at {@code pos}. */
public record ServerboundModifyFlagBlockPacket(BlockPos pos, ResourceLocation flagId) {

    /** On the server, as the sender's: the flag block there, if it is one, shows the flag from now on. */
    public void handle(Executor exec, PacketListener listener, ServerPlayer sender) {
        exec.execute(() -> {
            if (sender != null && sender.m_9236_().m_7702_(pos) instanceof FlagBlockEntity flag) flag.setFlag(flagId);
        });
    }
}
