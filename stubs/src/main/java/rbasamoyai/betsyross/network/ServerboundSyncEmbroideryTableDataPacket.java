// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.network.ServerboundSyncEmbroideryTableDataPacket (only what Draroza calls).
package rbasamoyai.betsyross.network;

import net.minecraft.resources.ResourceLocation;

/** A player embroiders the design {@code loc} onto the item in inventory slot {@code slot}. */
public record ServerboundSyncEmbroideryTableDataPacket(int slot, ResourceLocation loc) {
}
