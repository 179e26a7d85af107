// Stand-in for the Immersive Paintings mod: immersive_paintings.cobalt.network.NetworkHandler (only what Draroza calls).
package immersive_paintings.cobalt.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import immersive_paintings.network.c2s.PaintingModifyRequest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.Host;

public class NetworkHandler {

    /** Every message sent to each player, in order. */
    private static final Map<ServerPlayer, List<Object>> SENT = new WeakHashMap<>();

    public static void sendToPlayer(Object message, ServerPlayer player) {
        SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(message);
    }

    /** Client to server: received on the server as sent by the host's client player. */
    public static void sendToServer(PaintingModifyRequest message) {
        ServerPlayer sender = Host.current() == null ? null : Host.current().clientPlayer();
        if (sender != null) message.receive(sender);
    }
}
