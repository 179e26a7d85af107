// Stand-in for Minecraft 1.20.1: net.minecraft.server.network.ServerGamePacketListenerImpl (only what Draroza calls).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.Host;

/**
 * A player's server-side connection. Packets sent through it are kept in {@link #sent}; a title or
 * subtitle also reaches the player's received messages.
 */
public class ServerGamePacketListenerImpl implements net.minecraft.network.PacketListener {
    private final MinecraftServer server;
    /** player. */
    public ServerPlayer f_9743_;
    /** connection: stands for the network connection, one object per player, compared by identity. */
    public final Object f_9742_ = new Object();
    /** Every packet sent to the player, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        if (packet instanceof ClientboundSetTitleTextPacket title) f_9743_.titleShown(title.text());
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) f_9743_.titleShown(subtitle.text());
    }

    /**
     * handleContainerClick: a click on the client's container screen reaches the open menu when it is the one the
     * client names and the player may still use it; its changes then go out.
     */
    public void handleContainerClick(net.minecraft.network.protocol.game.ServerboundContainerClickPacket packet) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = f_9743_.f_36096_;
        if (menu.f_38840_ != packet.containerId() || !menu.m_6875_(f_9743_)) return;
        menu.m_150399_(packet.slotNum(), packet.buttonNum(), packet.clickType(), f_9743_);
        menu.m_150429_();
    }

    /** handleContainerClose: the client closed its screen; the player's menu closes too. */
    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        f_9743_.doCloseContainer();
    }

    /** Closes the connection with {@code reason}: the player is disconnected and logs out. */
    public void m_9942_(Component reason) {
        f_9743_.m_9231_();
        if (Host.current() != null) Host.current().disconnected(f_9743_, reason);
        else server.getPlayerList().getPlayers().remove(f_9743_);
    }

    /** The address the player's client connects from (each player's own loopback address unless the host says else). */
    public String remote = "127.0.0.1";

    /** The remote socket address: the client's address and the port of this connection. */
    public String address() {
        return "/" + remote + ":" + port;
    }

    private static int nextPort = 50000;
    private final int port = nextPort++;
}
