// Stand-in for the Recruits mod: com.talhanation.recruits.entities.HorsemanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HorsemanEntity extends AbstractRecruitEntity {

    public HorsemanEntity(EntityType<? extends HorsemanEntity> type, Level level) {
        super(type, level);
    }
}
