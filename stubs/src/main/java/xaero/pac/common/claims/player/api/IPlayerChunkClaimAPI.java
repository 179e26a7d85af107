// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI (only what Draroza calls).
package xaero.pac.common.claims.player.api;

public interface IPlayerChunkClaimAPI {
}
