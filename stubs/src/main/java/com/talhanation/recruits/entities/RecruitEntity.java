// Stand-in for the Recruits mod: com.talhanation.recruits.entities.RecruitEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RecruitEntity extends AbstractRecruitEntity {

    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }
}
