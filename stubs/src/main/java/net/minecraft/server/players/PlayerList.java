// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.PlayerList (only what Draroza calls).
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

/** The players online, the operators (by UUID) and the ban list of one server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** The operators: UUID to name. */
    private final Map<UUID, String> ops = new LinkedHashMap<>();
    private final UserBanList bans = new UserBanList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The player's file in the world's playerdata folder. */
    private File dataFile(ServerPlayer player) {
        Path dir = server.m_129843_(LevelResource.f_78180_).resolveSibling("playerdata");
        return dir.resolve(player.m_20148_() + ".dat").toFile();
    }

    /** getServer */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** placeNewPlayer: the player (with his saved data, if any) is online and in its level from now on, and its profile is remembered. */
    public void placeNewPlayer(ServerPlayer player) {
        // A player seen before gets back what was saved when he left (position, tags, persistent data).
        File saved = dataFile(player);
        if (saved.isFile()) {
            try {
                player.m_20258_(NbtIo.readCompressed(saved));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        server.m_129927_().add(player.m_36316_());
        player.m_284548_().m_7967_(player);
    }

    /** remove: the player logs out, his data is saved, and he leaves the list and its level. */
    public void remove(ServerPlayer player) {
        File file = dataFile(player);
        try {
            Files.createDirectories(file.toPath().getParent());
            NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        players.remove(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * respawn: a new player of the same profile takes the dead one's place and connection, at his respawn
     * point (else the world's spawn), keeping the inventory when keepInventory is on (else it was dropped);
     * PlayerEvent.Clone, then PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer dead, boolean endConquered) {
        players.remove(dead);
        dead.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerPlayer p = new ServerPlayer(server, dead.m_284548_(), dead.getGameProfile());
        p.f_8906_ = dead.f_8906_;
        p.f_8906_.f_9743_ = p;
        BlockPos at = dead.getRespawnPosition();
        if (at != null) {
            p.setRespawnPosition(dead.m_284548_().m_46472_(), at, 0.0F, dead.isRespawnForced(), false);
            p.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        }
        if (dead.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            for (int i = 0; i < dead.m_150109_().m_6643_(); i++) p.m_150109_().m_6836_(i, dead.m_150109_().m_8020_(i));
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
            new net.minecraftforge.event.entity.player.PlayerEvent.Clone(p, dead, true));
        players.add(p);
        p.m_284548_().m_7967_(p);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
            new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p, endConquered));
        return p;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return getPlayers();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** getPlayer(UUID): the online player, or null. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** getPlayerByName: the online player, name matched ignoring case, or null. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** op: makes the profile an operator (level 4). */
    public void op(GameProfile profile) {
        ops.put(profile.getId(), profile.getName());
    }

    /** Writes the operators to the file, as Minecraft's ops.json: uuid, name and level of each. */
    public void saveOps(Path file) {
        JsonArray list = new JsonArray();
        ops.forEach((id, name) -> {
            JsonObject one = new JsonObject();
            one.addProperty("uuid", id.toString());
            one.addProperty("name", name);
            one.addProperty("level", 4);
            list.add(one);
        });
        try {
            Files.writeString(file, list.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads back the operators saveOps wrote, when the file is there. */
    public void loadOps(Path file) {
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject one = e.getAsJsonObject();
                ops.put(UUID.fromString(one.get("uuid").getAsString()), one.get("name").getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return isOp(profile);
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    /** getBans */
    public UserBanList m_11295_() {
        return bans;
    }

    /** After a data reload: Forge's OnDatapackSyncEvent for everyone (no single player). */
    public void reloadResources() {
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }

    /**
     * broadcastSystemMessage: to the server console and to every player online (over the action bar
     * when overlay).
     */
    public void m_240416_(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : new ArrayList<>(players)) {
            if (overlay) {
                p.m_5661_(message, true);
            } else {
                p.m_213846_(message);
            }
        }
    }
}
