// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.PacketHandler (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Explosion Overhaul's channel. Its effects are client visuals, not modelled: a packet that arrives is only marked handled. */
public class PacketHandler {

    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("explosionoverhaul", "main"), () -> "1", "1"::equals, "1"::equals);

    static {
        INSTANCE.registerMessage(0, FlashEffectPacket.class, FlashEffectPacket::encode,
                buf -> EffectPacket.decode(buf, FlashEffectPacket::new), (packet, context) -> context.get().setPacketHandled(true));
        INSTANCE.registerMessage(1, SpawnDustCloudPacket.class, SpawnDustCloudPacket::encode,
                buf -> EffectPacket.decode(buf, SpawnDustCloudPacket::new), (packet, context) -> context.get().setPacketHandled(true));
        INSTANCE.registerMessage(2, SpawnShockwavePacket.class, SpawnShockwavePacket::encode,
                buf -> EffectPacket.decode(buf, SpawnShockwavePacket::new), (packet, context) -> context.get().setPacketHandled(true));
    }
}
