// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.LocalPlayer (only what Draroza calls).
package net.minecraft.client.player;

import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * The client's own player: its link to the server, and every message shown to it (handed to
 * {@link #messageListener} when set; action-bar ones also go to the HUD's overlay message).
 */
public class LocalPlayer extends AbstractClientPlayer {
    /** Set by the host to print each message the client shows. */
    public static BiConsumer<LocalPlayer, Component> messageListener;

    protected final Minecraft f_108619_;
    /** connection */
    public final ClientPacketListener f_108617_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** displayClientMessage: chat, or the action bar. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            f_108619_.f_91065_.m_93063_(message, false);
        }
        if (messageListener != null) {
            messageListener.accept(this, message);
        }
    }

    /** closeContainer: the server is told, back to the inventory menu, and the screen closes. */
    @Override
    public void m_6915_() {
        if (f_36096_ != f_36095_) f_108617_.m_104955_(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(f_36096_.f_38840_));
        super.m_6915_();
        f_108619_.m_91152_(null);
    }
}
