// Stand-in for the Explosion Overhaul mod: what its effect packets share (no class of that name in Explosion Overhaul).
package com.vinlanx.explosionoverhaul;

import java.util.function.BiFunction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Tells clients near an explosion to show an effect at {@code pos}, sized by {@code power}. */
abstract class EffectPacket {

    private final Vec3 pos;
    private final float power;

    EffectPacket(Vec3 pos, float power) {
        this.pos = pos;
        this.power = power;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(Double.doubleToLongBits(pos.f_82479_));
        buf.writeLong(Double.doubleToLongBits(pos.f_82480_));
        buf.writeLong(Double.doubleToLongBits(pos.f_82481_));
        buf.writeFloat(power);
    }

    static <P extends EffectPacket> P decode(FriendlyByteBuf buf, BiFunction<Vec3, Float, P> make) {
        Vec3 pos = new Vec3(Double.longBitsToDouble(buf.readLong()), Double.longBitsToDouble(buf.readLong()),
                Double.longBitsToDouble(buf.readLong()));
        return make.apply(pos, buf.readFloat());
    }
}
