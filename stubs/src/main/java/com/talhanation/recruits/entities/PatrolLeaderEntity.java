// Stand-in for the Recruits mod: com.talhanation.recruits.entities.PatrolLeaderEntity (the entity behind one of ModEntityTypes' types).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PatrolLeaderEntity extends AbstractLeaderEntity {

    public PatrolLeaderEntity(EntityType<? extends PatrolLeaderEntity> type, Level level) {
        super(type, level);
    }
}
