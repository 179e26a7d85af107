// Stand-in for the Recruits mod: com.talhanation.recruits.entities.AbstractRecruitEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public abstract class AbstractRecruitEntity extends net.minecraft.world.entity.PathfinderMob {
}
