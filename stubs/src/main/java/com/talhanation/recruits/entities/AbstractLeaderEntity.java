// Stand-in for the Recruits mod: com.talhanation.recruits.entities.AbstractLeaderEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractLeaderEntity extends AbstractRecruitEntity implements ICompanion {

    protected AbstractLeaderEntity(EntityType<? extends AbstractLeaderEntity> type, Level level) {
        super(type, level);
    }
}
