// Stand-in for the Recruits mod: com.talhanation.recruits.entities.CaptainEntity (the entity behind one of ModEntityTypes' types).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CaptainEntity extends AbstractLeaderEntity {

    public CaptainEntity(EntityType<? extends CaptainEntity> type, Level level) {
        super(type, level);
    }
}
