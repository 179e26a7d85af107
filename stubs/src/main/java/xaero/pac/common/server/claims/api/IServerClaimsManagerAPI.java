// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.api.IServerClaimsManagerAPI (only what Draroza calls).
package xaero.pac.common.server.claims.api;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

public interface IServerClaimsManagerAPI {

    /** The claim on a chunk, or null when unclaimed. */
    IPlayerChunkClaimAPI get(ResourceLocation dimension, int chunkX, int chunkZ);

    /** Claims a chunk for {@code owner} under a sub-config and returns the claim. */
    IPlayerChunkClaimAPI claim(ResourceLocation dimension, UUID owner, int subConfigIndex, int chunkX, int chunkZ,
                               boolean forceload);

    void unclaim(ResourceLocation dimension, int chunkX, int chunkZ);

    IServerPlayerClaimInfoAPI getPlayerInfo(UUID player);
}
