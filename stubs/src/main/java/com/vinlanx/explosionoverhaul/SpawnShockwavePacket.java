// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.SpawnShockwavePacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

import net.minecraft.world.phys.Vec3;

/** Tells clients near an explosion to show the shockwave at {@code pos}, sized by {@code power}. */
public class SpawnShockwavePacket extends EffectPacket {

    public SpawnShockwavePacket(Vec3 pos, float power) {
        super(pos, power);
    }
}
