// Stand-in for Chisels & Bits: its undo packet, sent by the undo key.
package mod.chiselsandbits.network;

import java.util.concurrent.Executor;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerPlayer;

import mod.chiselsandbits.change.ChangeTracker;

/** A player undoes his latest change. */
public record UndoPacket() {

    /** On the server, as the sender's. */
    public void handle(Executor exec, PacketListener listener, ServerPlayer sender) {
        exec.execute(() -> {
            if (sender != null) ChangeTracker.undo(sender);
        });
    }
}
