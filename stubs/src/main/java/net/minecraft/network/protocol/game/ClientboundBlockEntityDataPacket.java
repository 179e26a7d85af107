// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (only what Draroza calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Resends a block entity's data to the client; holds the block entity it was made from. */
public record ClientboundBlockEntityDataPacket(BlockEntity blockEntity) implements Packet<PacketListener> {
    /** create(blockEntity) */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity);
    }
}
