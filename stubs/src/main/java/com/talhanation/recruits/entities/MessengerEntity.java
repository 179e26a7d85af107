// Stand-in for the Recruits mod: com.talhanation.recruits.entities.MessengerEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MessengerEntity extends AbstractRecruitEntity implements ICompanion {

    public MessengerEntity(EntityType<? extends MessengerEntity> type, Level level) {
        super(type, level);
    }
}
