// Stand-in for the Recruits mod: com.talhanation.recruits.entities.IStrategicFire (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.core.BlockPos;

/** A ranged recruit that can be told to shoot at a spot rather than at a target. */
public interface IStrategicFire {

    void setShouldStrategicFire(boolean should);

    /** The spot to shoot at; null for none. */
    void setStrategicFirePos(BlockPos pos);
}
