// Stand-in for the Recruits mod: com.talhanation.recruits.entities.SiegeEngineerEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SiegeEngineerEntity extends AbstractRecruitEntity implements ICompanion {

    public SiegeEngineerEntity(EntityType<? extends SiegeEngineerEntity> type, Level level) {
        super(type, level);
    }
}
