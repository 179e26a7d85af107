// Stand-in for Open Parties and Claims: xaero.pac.common.server.player.config.api.v2.IPlayerConfigManagerAPI (only what Draroza calls).
package xaero.pac.common.server.player.config.api.v2;

import java.util.UUID;

public interface IPlayerConfigManagerAPI {

    /** The player's main config. */
    IPlayerConfigAPI getLoadedConfig(UUID player);

    /** The option with this id, or null when there is none. */
    IPlayerConfigOptionSpecAPI<?> getOptionForId(String id);
}
