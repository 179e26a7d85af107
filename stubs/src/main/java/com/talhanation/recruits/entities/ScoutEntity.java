// Stand-in for the Recruits mod: com.talhanation.recruits.entities.ScoutEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScoutEntity extends AbstractRecruitEntity implements ICompanion {

    public ScoutEntity(EntityType<? extends ScoutEntity> type, Level level) {
        super(type, level);
    }
}
