// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.GameProfileCache (only what Draroza calls).
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

/** The profiles of every player seen by this server, by UUID; kept in the world's usercache.json. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    /** add: remembers (or refreshes) a profile. */
    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    /** get(UUID) */
    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** get(String): by name, ignoring case. */
    public Optional<GameProfile> m_10996_(String name) {
        return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }

    /** save: name and uuid of each profile, as Minecraft's usercache.json. */
    public void save(Path file) {
        JsonArray list = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject one = new JsonObject();
            one.addProperty("name", p.getName());
            one.addProperty("uuid", p.getId().toString());
            list.add(one);
        }
        try {
            Files.writeString(file, list.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** load: the profiles save wrote, when the file is there. */
    public void load(Path file) {
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject one = e.getAsJsonObject();
                add(new GameProfile(UUID.fromString(one.get("uuid").getAsString()), one.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
