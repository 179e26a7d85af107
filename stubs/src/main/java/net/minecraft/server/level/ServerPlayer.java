// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerPlayer (only what Draroza calls).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player on the server. Every message it gets (system messages, action-bar messages, titles sent
 * through its connection) is appended to {@link #received} and handed to {@link #messageListener}.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** Called with each message any player receives, when set (the host prints "name: text"). */
    public static BiConsumer<ServerPlayer, Component> messageListener;

    /** Every message this player has received, in order. */
    public final List<Component> received = new ArrayList<>();
    /** server. */
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    /** connection: packets sent to this player are kept there. */
    public ServerGamePacketListenerImpl f_8906_;
    /** gameMode. */
    public final ServerPlayerGameMode f_8941_;
    private BlockPos respawnPosition;
    private boolean respawnForced;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.m_274561_(0.0, level.m_5736_() + 1, 0.0), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) f_19853_;
    }

    public ServerLevel m_284548_() {
        return serverLevel();
    }

    // ---- messages ----

    private void receive(Component message) {
        received.add(message);
        if (messageListener != null) messageListener.accept(this, message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        receive(message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        receive(message);
    }

    /** A title or subtitle packet sent through the connection arrives as a message too. */
    public void titleShown(Component title) {
        receive(title);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, m_20182_(), serverLevel(), server.getProfilePermissions(getGameProfile()),
            getGameProfile().getName(), m_5446_(), server, this);
    }

    // ---- permissions and game mode ----

    @Override
    public boolean m_20310_(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public boolean m_143403_(GameType mode) {
        return f_8941_.m_143473_(mode);
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    // ---- connection ----

    /** getIpAddress: the host part of the connection's remote address ("/127.0.0.1:50000" gives "127.0.0.1"). */
    public String m_9239_() {
        String a = f_8906_.address();
        a = a.substring(a.indexOf('/') + 1);
        return a.contains(":") ? a.substring(0, a.indexOf(':')) : a;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    /** The player has left: the connection is closed. */
    public void m_9231_() {
        this.disconnected = true;
    }

    // ---- container screens ----

    /**
     * openMenu: a menu still open closes first; the new one opens, and the player's client (when the host runs his)
     * shows the screen registered for it, as the game's open-screen packet makes it do.
     */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (f_36096_ != f_36095_) m_6915_();
        java.util.OptionalInt id = super.m_5893_(provider);
        net.minecraftforge.host.Host host = net.minecraftforge.host.Host.current();
        if (id.isPresent() && host != null && host.clientPlayer() == this) {
            net.minecraft.client.gui.screens.MenuScreens.open(f_36096_, provider.m_5446_());
        }
        return id;
    }

    /** closeContainer: the client's screen of the menu closes, then the menu (doCloseContainer). */
    @Override
    public void m_6915_() {
        net.minecraftforge.host.Host host = net.minecraftforge.host.Host.current();
        if (f_36096_ != f_36095_ && host != null && host.clientPlayer() == this) net.minecraft.client.gui.screens.MenuScreens.closed(f_36096_);
        doCloseContainer();
    }

    /** doCloseContainer: the open menu is removed (what the mouse carried goes back) and the inventory menu is open again. */
    public void doCloseContainer() {
        f_36096_.m_6877_(this);
        super.m_6915_();
    }

    // ---- tab list ----

    /** Asks the mods (Forge's TabListNameFormat event) for the name shown in the tab list, and keeps it. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        tabListName = event.getDisplayName();
        tabListNameAsked = true;
    }

    /** The name shown in the tab list (asked of the mods the first time), or null for the player's name. */
    public Component getTabListDisplayName() {
        if (!tabListNameAsked) refreshTabListName();
        return tabListName;
    }

    private Component tabListName;
    private boolean tabListNameAsked;

    // ---- respawn and teleport ----

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced,
                                   boolean sendMessage) {
        if (pos == null) {
            this.respawnPosition = null;
            this.respawnForced = false;
            return;
        }
        this.respawnPosition = pos;
        this.respawnForced = forced;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    /** Moves the player into {@code level} (joining it when it is another level) at the given place. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        m_7678_(x, y, z, yRot, xRot);
        if (level != f_19853_) {
            f_19853_ = level;
            level.m_7967_(this);
        }
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
    }
}
