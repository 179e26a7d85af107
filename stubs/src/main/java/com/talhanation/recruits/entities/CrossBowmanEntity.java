// Stand-in for the Recruits mod: com.talhanation.recruits.entities.CrossBowmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CrossBowmanEntity extends AbstractRecruitEntity implements IRangedRecruit, IStrategicFire {

    public CrossBowmanEntity(EntityType<? extends CrossBowmanEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void setShouldStrategicFire(boolean should) {
    }

    @Override
    public void setStrategicFirePos(BlockPos pos) {
    }
}
