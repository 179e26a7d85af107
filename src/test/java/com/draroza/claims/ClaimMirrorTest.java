/*
 * Founds a realm, waits a hundred ticks and reads Open Parties and Claims' server claims manager.
 * The realm's chunks must belong to the founder under a claims name made of the realm's and seat's
 * names. The test then dissolves the realm and checks that those chunks are released.
 */
package com.draroza.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraft.resources.ResourceLocation;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/** A realm's ground drawn on the map of Open Parties and Claims. */
class ClaimMirrorTest {

    @Test
    void aRealmsFiefIsMirroredUnderItsSeatsNameAndLeavesTheMapWhenTheRealmIsDissolved() {
        try (Started s = Started.server()) {
            // The seat at 0 -12000 is chunk 0 -750, since -12000 >> 4 is -750.
            s.run("mira at 0 64 -12000").found("mira", "Mirrorland", "Glass").run("tick 100");
            IServerClaimsManagerAPI claims = OpenPACServerAPI.get(s.host().server()).getServerClaimsManager();
            ResourceLocation world = new ResourceLocation("minecraft:overworld");
            // Chunk 3 -747 lies three chunks from the seat on both axes and is claimed; chunk 4
            // -750 is not, so the claim reaches three chunks.
            IPlayerChunkClaimAPI seat = claims.get(world, 0, -750), edge = claims.get(world, 3, -747);
            java.util.UUID mira = s.host().player("mira").m_20148_();
            assertEquals(mira, seat.getPlayerId());
            assertEquals(mira, edge.getPlayerId());
            assertEquals("Mirrorland Glass", claims.getPlayerInfo(mira).getClaimsName(seat.getSubConfigIndex()));
            assertNull(claims.get(world, 4, -750));

            // Dissolving takes a second, confirming command.
            s.run("mira /realm dissolve", "mira /realm dissolve confirm", "tick 100");
            assertNull(claims.get(world, 0, -750));
            assertNull(claims.get(world, 3, -747));
        }
    }
}
