// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.GameProfileCache (only what Draroza calls).
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** The profiles of every player seen by this server, by UUID. */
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
}
