// Stand-in for Open Parties and Claims: xaero.pac.common.server.player.config.api.v2.IPlayerConfigAPI (only what Draroza calls).
package xaero.pac.common.server.player.config.api.v2;

public interface IPlayerConfigAPI {

    /** -1 for a main config, else the sub-config's index. */
    int getSubIndex();

    /** The sub-config's id; null for a main config. */
    String getSubId();

    boolean subConfigExists(String id);

    IPlayerConfigAPI getSubConfig(String id);

    /** Makes a sub-config; null when the id is taken. */
    IPlayerConfigAPI createSubConfig(String id);

    SetResult tryToSet(IPlayerConfigOptionSpecAPI<?> option, Object value);

    enum SetResult {
        SUCCESS,
        INVALID,
        ILLEGAL_OPTION
    }
}
