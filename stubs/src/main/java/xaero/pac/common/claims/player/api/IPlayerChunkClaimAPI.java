// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI (only what Draroza calls).
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public interface IPlayerChunkClaimAPI {

    /** The owner of the claim. */
    UUID getPlayerId();

    /** The owner's sub-config the claim is filed under; -1 for the main config. */
    int getSubConfigIndex();
}
