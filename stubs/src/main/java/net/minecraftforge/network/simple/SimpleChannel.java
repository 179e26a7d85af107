// Stand-in for Forge 1.20.1: net.minecraftforge.network.simple.SimpleChannel (only what Draroza calls).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.Host;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A working channel inside one process. A sent message is encoded into a FriendlyByteBuf (its index
 * byte, then the encoder's bytes), and when the other side is here it is decoded from those bytes
 * and handed to the handler with a NetworkEvent.Context. Server-to-client packets reach a client only
 * when the host runs a client for that player; client-to-server packets come from that player.
 */
public class SimpleChannel {

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    /**
     * clientAcceptedVersions is ignored in this stub, and no login handshake compares versions
     * here; in Forge both predicates decide during login whether the two sides may connect on this
     * channel.
     */
    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, m);
        byType.put(messageType, m);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    /** Server to client(s). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf buf = encode(message);
        Host host = Host.current();
        // Only the host's own client player can be reached here, and every other target silently
        // drops the packet; Forge writes it to the connection of each player the target selects.
        if (host == null || !reachesClient(host.clientPlayer(), target)) return;
        // The client handler runs at once on the sending thread in this stub, unlike Forge, where
        // the packet crosses the connection and is handled later on the network thread.
        receive(buf, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** Client to server: arrives as sent by the host's client player. */
    public <M> void sendToServer(M message) {
        FriendlyByteBuf buf = encode(message);
        Host host = Host.current();
        ServerPlayer sender = host == null ? null : host.clientPlayer();
        if (sender == null) return;
        receive(buf, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Whether the remote on this connection has the channel: only the host's client does. */
    public boolean isRemotePresent(Object connection) {
        Host host = Host.current();
        return host != null && connection != null && host.isClientConnection(connection)
                && serverAcceptedVersions.test(version.get());
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName()
                + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        int index = buf.readUnsignedByte();
        Message<M> m = (Message<M>) byIndex.get(index);
        if (m == null) {
            System.err.println("[SimpleChannel] " + name + ": no message with index " + index + ", dropped");
            return;
        }
        if (m.direction().isPresent() && m.direction().get() != direction) {
            System.err.println("[SimpleChannel] " + name + ": " + m.type().getSimpleName() + " received going "
                    + direction + ", dropped");
            return;
        }
        M msg = m.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        m.handler().accept(msg, () -> context);
    }

    private static boolean reachesClient(ServerPlayer client, PacketDistributor.PacketTarget target) {
        if (client == null) return false;
        PacketDistributor<?> d = target.getDistributor();
        if (d == PacketDistributor.ALL) return true;
        if (d == PacketDistributor.PLAYER) return target.getArgument() == client;
        if (d == PacketDistributor.NEAR) {
            PacketDistributor.TargetPoint p = (PacketDistributor.TargetPoint) target.getArgument();
            if (p.excluded == client || !p.dim.equals(client.m_9236_().m_46472_())) return false;
            double dx = client.m_20185_() - p.x;
            double dy = client.m_20186_() - p.y;
            double dz = client.m_20189_() - p.z;
            return dx * dx + dy * dy + dz * dz < p.r2 * p.r2;
        }
        return false;
    }
}
