// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.FlashEffectPacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

import net.minecraft.world.phys.Vec3;

/** Tells clients near an explosion to show the flash at {@code pos}, sized by {@code power}. */
public class FlashEffectPacket extends EffectPacket {

    public FlashEffectPacket(Vec3 pos, float power) {
        super(pos, power);
    }
}
