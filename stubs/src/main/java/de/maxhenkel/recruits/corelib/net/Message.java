// Stand-in for the Recruits corelib: de.maxhenkel.recruits.corelib.net.Message (the interface Recruits' network messages implement).
package de.maxhenkel.recruits.corelib.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** A network message: written to bytes, read back into a fresh instance, then run on the server. */
public interface Message<T extends Message<T>> {

    /** Reads this message's fields from {@code buf}, into this (empty) instance, and returns it. */
    T fromBytes(FriendlyByteBuf buf);

    void toBytes(FriendlyByteBuf buf);

    void executeServerSide(NetworkEvent.Context context);
}
