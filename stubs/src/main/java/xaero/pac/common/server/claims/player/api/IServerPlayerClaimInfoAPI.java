// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI (only what Draroza calls).
package xaero.pac.common.server.claims.player.api;

public interface IServerPlayerClaimInfoAPI {

    /** The name shown on the player's claims (main config). */
    String getClaimsName();

    /** The name shown on claims filed under a sub-config. */
    String getClaimsName(int subConfigIndex);
}
