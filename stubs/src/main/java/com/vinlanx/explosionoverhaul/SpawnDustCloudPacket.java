// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.SpawnDustCloudPacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Tells clients near an explosion to show its effect at {@code pos}, sized by {@code power}. */
public class SpawnDustCloudPacket {

    private final Vec3 pos;
    private final float power;

    public SpawnDustCloudPacket(Vec3 pos, float power) {
        this.pos = pos;
        this.power = power;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(Double.doubleToLongBits(pos.f_82479_));
        buf.writeLong(Double.doubleToLongBits(pos.f_82480_));
        buf.writeLong(Double.doubleToLongBits(pos.f_82481_));
        buf.writeFloat(power);
    }

    public static SpawnDustCloudPacket decode(FriendlyByteBuf buf) {
        Vec3 pos = new Vec3(Double.longBitsToDouble(buf.readLong()), Double.longBitsToDouble(buf.readLong()),
                Double.longBitsToDouble(buf.readLong()));
        return new SpawnDustCloudPacket(pos, buf.readFloat());
    }
}
