// Stand-in for Open Parties and Claims: xaero.pac.common.server.player.config.api.v2.IPlayerConfigOptionSpecAPI (only what Draroza calls).
package xaero.pac.common.server.player.config.api.v2;

public interface IPlayerConfigOptionSpecAPI<T> {
}
