// Stand-in for Open Parties and Claims: xaero.pac.common.server.api.OpenPACServerAPI (only what Draroza calls).
package xaero.pac.common.server.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;
import xaero.pac.common.server.player.config.api.v2.IPlayerConfigAPI;
import xaero.pac.common.server.player.config.api.v2.IPlayerConfigManagerAPI;
import xaero.pac.common.server.player.config.api.v2.IPlayerConfigOptionSpecAPI;

/**
 * One per server: its chunk claims (by dimension and chunk) and its players' configs. A config holds
 * option values by option id; sub-configs are numbered from 0 in order of creation, the main config is -1.
 */
public final class OpenPACServerAPI {

    private static final Map<MinecraftServer, OpenPACServerAPI> BY_SERVER = new WeakHashMap<>();

    /** The options there are, with the type of value each takes; sub-configs take only name and colour. */
    private static final Map<String, Option> OPTIONS = new LinkedHashMap<>();

    static {
        // Only these five options exist in this stub, so getOptionForId gives null for any other
        // id, unlike the mod, which defines many more.
        option("playerConfig.claims.name", String.class, true);
        option("playerConfig.claims.color", Integer.class, true);
        option("playerConfig.claims.protectClaimedChunks", Boolean.class, false);
        option("playerConfig.claims.bonusChunkClaims", Integer.class, false);
        option("playerConfig.claims.bonusChunkForceloads", Integer.class, false);
    }

    private final Claims claims = new Claims();
    private final Configs configs = new Configs();

    public static OpenPACServerAPI get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claims;
    }

    public IPlayerConfigManagerAPI getPlayerConfigManager() {
        return configs;
    }

    private static void option(String id, Class<?> type, boolean onSubConfigs) {
        OPTIONS.put(id, new Option(id, type, onSubConfigs));
    }

    private record Option(String id, Class<?> type, boolean onSubConfigs) implements IPlayerConfigOptionSpecAPI<Object> {
    }

    private record Claim(UUID owner, int sub) implements IPlayerChunkClaimAPI {
        @Override
        public UUID getPlayerId() {
            return owner;
        }

        @Override
        public int getSubConfigIndex() {
            return sub;
        }
    }

    private final class Claims implements IServerClaimsManagerAPI {
        private final Map<String, Claim> byChunk = new HashMap<>();

        private String key(ResourceLocation dimension, int chunkX, int chunkZ) {
            return dimension + ";" + chunkX + ";" + chunkZ;
        }

        @Override
        public IPlayerChunkClaimAPI get(ResourceLocation dimension, int chunkX, int chunkZ) {
            return byChunk.get(key(dimension, chunkX, chunkZ));
        }

        @Override
        public IPlayerChunkClaimAPI claim(ResourceLocation dimension, UUID owner, int subConfigIndex, int chunkX,
                                          int chunkZ, boolean forceload) {
            // Keeps no forceload flag, unlike the mod, whose claims record whether they are
            // forceloaded.
            Claim c = new Claim(owner, subConfigIndex);
            byChunk.put(key(dimension, chunkX, chunkZ), c);
            return c;
        }

        @Override
        public void unclaim(ResourceLocation dimension, int chunkX, int chunkZ) {
            byChunk.remove(key(dimension, chunkX, chunkZ));
        }

        @Override
        public IServerPlayerClaimInfoAPI getPlayerInfo(UUID player) {
            Config main = configs.getLoadedConfig(player);
            return new IServerPlayerClaimInfoAPI() {
                @Override
                public String getClaimsName() {
                    return (String) main.values.get("playerConfig.claims.name");
                }

                @Override
                public String getClaimsName(int subConfigIndex) {
                    for (Config sub : main.subs.values()) {
                        if (sub.index == subConfigIndex && sub.values.containsKey("playerConfig.claims.name")) {
                            return (String) sub.values.get("playerConfig.claims.name");
                        }
                    }
                    return getClaimsName();
                }
            };
        }
    }

    private static final class Configs implements IPlayerConfigManagerAPI {
        private final Map<UUID, Config> byPlayer = new HashMap<>();

        @Override
        public Config getLoadedConfig(UUID player) {
            return byPlayer.computeIfAbsent(player, p -> new Config(null, -1, null));
        }

        @Override
        public IPlayerConfigOptionSpecAPI<?> getOptionForId(String id) {
            return OPTIONS.get(id);
        }
    }

    private static final class Config implements IPlayerConfigAPI {
        private final String subId;
        private final int index;
        /** The main config this sub-config belongs to; null for a main config. */
        private final Config main;
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, Config> subs = new LinkedHashMap<>();

        Config(String subId, int index, Config main) {
            this.subId = subId;
            this.index = index;
            this.main = main;
        }

        @Override
        public int getSubIndex() {
            return index;
        }

        @Override
        public String getSubId() {
            return subId;
        }

        @Override
        public boolean subConfigExists(String id) {
            return main == null && subs.containsKey(id);
        }

        @Override
        public IPlayerConfigAPI getSubConfig(String id) {
            return main == null ? subs.get(id) : null;
        }

        @Override
        public IPlayerConfigAPI createSubConfig(String id) {
            // Only a taken id is refused in this stub; the mod also refuses malformed ids and
            // sub-configs past a player's limit.
            if (main != null || subs.containsKey(id)) return null;
            Config sub = new Config(id, subs.size(), this);
            subs.put(id, sub);
            return sub;
        }

        @Override
        public SetResult tryToSet(IPlayerConfigOptionSpecAPI<?> option, Object value) {
            if (!(option instanceof Option o) || (main != null && !o.onSubConfigs())) return SetResult.ILLEGAL_OPTION;
            // Only the value's type is checked in this stub; the mod also runs each option's own
            // validation, such as its allowed range.
            if (value != null && !o.type().isInstance(value)) return SetResult.INVALID;
            values.put(o.id(), value);
            return SetResult.SUCCESS;
        }
    }
}
