// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientPacketListener (only what Draroza calls).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/**
 * The client's link to the server. Chat lines and commands the client sends are handed to the server
 * side given at construction as the line a player would type ("/cmd" for a command).
 */
public class ClientPacketListener {
    private final Object connection;
    private final Consumer<String> toServer;

    public ClientPacketListener(Object connection, Consumer<String> toServer) {
        this.connection = connection;
        this.toServer = toServer;
    }

    /**
     * getConnection: the object the host gave for this link (no Connection class stands in here;
     * Forge's channel stand-in takes any object and asks the host whether it is the client's).
     */
    public Object m_104910_() {
        return connection;
    }

    /** sendCommand: the command without its leading slash. */
    public void m_246623_(String command) {
        send("/" + command);
    }

    /** sendChat */
    public void sendChat(String message) {
        send(message);
    }

    /** send: a game packet to the server, handled there by the client player's connection. */
    public void m_104955_(net.minecraft.network.protocol.Packet<?> packet) {
        net.minecraftforge.host.Host host = net.minecraftforge.host.Host.current();
        net.minecraft.server.level.ServerPlayer player = host == null ? null : host.clientPlayer();
        if (player == null) return;
        if (packet instanceof net.minecraft.network.protocol.game.ServerboundContainerClickPacket click) player.f_8906_.handleContainerClick(click);
        else if (packet instanceof net.minecraft.network.protocol.game.ServerboundContainerClosePacket close) player.f_8906_.handleContainerClose(close);
    }

    private void send(String line) {
        if (toServer != null) {
            toServer.accept(line);
        }
    }
}
