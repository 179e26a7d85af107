// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.SpawnDustCloudPacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

import net.minecraft.world.phys.Vec3;

/** Tells clients near an explosion to show the dust cloud at {@code pos}, sized by {@code power}. */
public class SpawnDustCloudPacket extends EffectPacket {

    public SpawnDustCloudPacket(Vec3 pos, float power) {
        super(pos, power);
    }
}
