// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.network.ServerboundModifyFlagBlockPacket (only what Draroza calls).
package rbasamoyai.betsyross.network;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A player sets the flag shown by the flag block at {@code pos}. */
public record ServerboundModifyFlagBlockPacket(BlockPos pos, ResourceLocation flagId) {
}
