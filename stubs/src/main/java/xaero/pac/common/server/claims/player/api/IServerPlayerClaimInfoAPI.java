// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI (only what Draroza calls).
package xaero.pac.common.server.claims.player.api;

public interface IServerPlayerClaimInfoAPI {
}
