package com.draroza.network;

import com.draroza.Draroza;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Draroza's network channels. The core realm channel requires a matching version on both sides; the
 * other channels accept a remote that lacks them.
 */
public final class DrarozaNet {

    private DrarozaNet() {}

    /**
     * Both sides must report exactly this string for the core channel. A remote with another
     * value, or without the channel at all, is refused, so changing it cuts off peers still on the
     * old value.
     */
    private static final String VERSION = "1";

    /**
     * Every connected client is guaranteed to have this channel, so sendTo and sendToAll send
     * without checking whether the remote has it.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "net"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    // Sound cues.
    private static final String SOUND_VERSION = "1";
    /**
     * With acceptMissingOr, a remote that lacks this channel can still connect. Sends on it
     * therefore have to check isRemotePresent first, as sendCue does.
     */
    public static final SimpleChannel SOUND = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "sound"),
            () -> SOUND_VERSION,
            NetworkRegistry.acceptMissingOr(SOUND_VERSION),   // tolerate a remote without this channel
            NetworkRegistry.acceptMissingOr(SOUND_VERSION));

    // Legacy gui requests.
    private static final String GUI_VERSION = "1";
    public static final SimpleChannel GUI = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "gui"),
            () -> GUI_VERSION,
            NetworkRegistry.acceptMissingOr(GUI_VERSION),     // tolerate a remote without this channel
            NetworkRegistry.acceptMissingOr(GUI_VERSION));

    // Chancery requests and letters.
    private static final String CHANCERY_VERSION = "1";
    public static final SimpleChannel CHANCERY = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "chancery"),
            () -> CHANCERY_VERSION,
            NetworkRegistry.acceptMissingOr(CHANCERY_VERSION),
            NetworkRegistry.acceptMissingOr(CHANCERY_VERSION));

    // Command musters (server to client) and the player's chosen acts (client to server).
    private static final String COMMAND_VERSION = "1";
    public static final SimpleChannel COMMAND = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "command"),
            () -> COMMAND_VERSION,
            NetworkRegistry.acceptMissingOr(COMMAND_VERSION),
            NetworkRegistry.acceptMissingOr(COMMAND_VERSION));

    // Dig speed updates sent to the client.
    private static final String DIG_VERSION = "1";
    public static final SimpleChannel DIG = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "dig"),
            () -> DIG_VERSION,
            NetworkRegistry.acceptMissingOr(DIG_VERSION),     // tolerate a remote without this channel
            NetworkRegistry.acceptMissingOr(DIG_VERSION));

    // Soldier asks and retrains (client to server) and the server's replies (server to client).
    private static final String SOLDIER_VERSION = "1";
    public static final SimpleChannel SOLDIER = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("draroza", "soldier"),
            () -> SOLDIER_VERSION,
            NetworkRegistry.acceptMissingOr(SOLDIER_VERSION),
            NetworkRegistry.acceptMissingOr(SOLDIER_VERSION));

    /**
     * Set before any registration, so a second call to register returns at once and never
     * registers an id twice.
     */
    private static boolean registered = false;

    /** Registers every packet on every channel. Later calls do nothing. */
    public static void register() {
        if (registered) return;
        registered = true;
        // This counter is used only for the core channel. The next message added there gets id 1.
        // The other channels use fixed opcodes, and ids are scoped per channel, so the repeated 0s
        // below do not clash.
        int id = 0;

        CHANNEL.registerMessage(id++, SyncRealmTagsPacket.class,
                SyncRealmTagsPacket::encode, SyncRealmTagsPacket::decode,
                SyncRealmTagsPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        SOUND.registerMessage(0, CuePacket.class,
                CuePacket::encode, CuePacket::decode,
                CuePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Chancery requests arriving on the old gui channel go to the legacy handler.
        GUI.registerMessage(0, ChanceryPacket.Request.class,
                ChanceryPacket.Request::encode, ChanceryPacket.Request::decode,
                ChanceryPacket.Request::handleLegacy,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Opcode 0: the client's request (client to server); opcode 1: the letter (server to client).
        CHANCERY.registerMessage(0, ChanceryPacket.Request.class,
                ChanceryPacket.Request::encode, ChanceryPacket.Request::decode,
                ChanceryPacket.Request::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Opcodes must pair with the same classes on client and server. If an opcode is renumbered
        // without a version bump, an older peer that still accepts the channel will decode bytes
        // as the wrong packet.
        CHANCERY.registerMessage(1, ChanceryPacket.class,
                ChanceryPacket::encode, ChanceryPacket::decode,
                ChanceryPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Opcode 0: the player's act (client to server); opcode 1: the muster (server to client).
        COMMAND.registerMessage(0, CommandPacket.Act.class,
                CommandPacket.Act::encode, CommandPacket.Act::decode,
                CommandPacket.Act::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        COMMAND.registerMessage(1, CommandPacket.class,
                CommandPacket::encode, CommandPacket::decode,
                CommandPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        DIG.registerMessage(0, DigSpeedPacket.class,
                DigSpeedPacket::encode, DigSpeedPacket::decode,
                DigSpeedPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Opcode 0: the ask (client to server); opcode 1: the reply (server to client);
        // opcode 2: a retrain (client to server).
        SOLDIER.registerMessage(0, SoldierPacket.Ask.class,
                SoldierPacket.Ask::encode, SoldierPacket.Ask::decode,
                SoldierPacket.Ask::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        SOLDIER.registerMessage(1, SoldierPacket.class,
                SoldierPacket::encode, SoldierPacket::decode,
                SoldierPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        SOLDIER.registerMessage(2, SoldierPacket.Retrain.class,
                SoldierPacket.Retrain::encode, SoldierPacket.Retrain::decode,
                SoldierPacket.Retrain::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        Draroza.LOGGER.info("[Draroza] network channel registered.");
    }

    /** Send a sync to a single player. */
    public static void sendTo(ServerPlayer player, SyncRealmTagsPacket msg) {
        // No presence check is needed because the core channel's version test already refused any
        // client without it.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /** Sends a cue only if the player's client has the sound channel. Returns whether a cue went out. */
    public static boolean sendCue(ServerPlayer player, CuePacket msg) {
        // Checking f_8906_ for null before reading f_9742_ lets this return false instead of
        // throwing.
        if (player == null || player.f_8906_ == null) return false;
        // Only clients that reported the sound channel get the cue. Callers can use the false
        // result to fall back.
        if (!SOUND.isRemotePresent(player.f_8906_.f_9742_)) return false;
        SOUND.send(PacketDistributor.PLAYER.with(() -> player), msg);
        return true;
    }

    /** Does this player's client have the chancery channel? */
    public static boolean hasChancery(ServerPlayer player) {
        return player != null && player.f_8906_ != null
                && CHANCERY.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * Silently does nothing when the client lacks the channel. Call hasChancery first if the
     * caller needs to know.
     */
    public static void sendChancery(ServerPlayer player, ChanceryPacket msg) {
        if (hasChancery(player)) CHANCERY.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /** Does this player's client have the command channel? */
    public static boolean hasCommand(ServerPlayer player) {
        return player != null && player.f_8906_ != null
                && COMMAND.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * Silently does nothing when the client lacks the channel. Call hasCommand first if the caller
     * needs to know.
     */
    public static void sendCommand(ServerPlayer player, CommandPacket msg) {
        if (hasCommand(player)) COMMAND.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /** Broadcast a sync to every connected player. */
    public static void sendToAll(SyncRealmTagsPacket msg) {
        // Reaches every player with no presence filter, which works only because the core channel
        // is required.
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }
}
