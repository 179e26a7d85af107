/*
 * Sends the list of marked players from the server to the client, where handle passes it to
 * ClientRealmData.apply on the main thread. Each tag is flattened into a UUID, three strings and
 * an int.
 */
package com.draroza.network;

import com.draroza.client.ClientRealmData;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the current marked roster.
 *  Sent on login (to the joiner) and on change (to all). */
public final class SyncRealmTagsPacket {

    private final List<RealmTag> tags;

    public SyncRealmTagsPacket(List<RealmTag> tags) {
        this.tags = tags;
    }

    public List<RealmTag> tags() { return tags; }

    public void encode(FriendlyByteBuf buf) {
        // Layout is a varint count followed by five fields per tag: id, realm, color, title, sym.
        // decode reads back in exactly this order, so any reordering breaks the stream.
        buf.m_130130_(tags.size());
        for (RealmTag t : tags) {
            buf.m_130077_(t.id());
            buf.m_130070_(t.realm());
            buf.writeInt(t.color());
            buf.m_130070_(t.title());
            buf.m_130070_(t.sym());
        }
    }

    public static SyncRealmTagsPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // Bound the count before looping so a corrupt or hostile varint
        // is rejected up front.
        if (n < 0 || n > 4096)
            throw new DecoderException(
                    "realm tags: bad count " + n);
        // A count of zero yields an empty list, which is still applied on the client. Counts up to
        // 4096 are accepted.
        List<RealmTag> tags = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the reads follow the same field order
            // that encode writes.
            tags.add(new RealmTag(buf.m_130259_(), buf.m_130277_(),
                    buf.readInt(), buf.m_130277_(), buf.m_130277_()));
        }
        return new SyncRealmTagsPacket(tags);
    }

    public static void handle(SyncRealmTagsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientRealmData.apply(msg.tags)));
        context.setPacketHandled(true);
    }
}
