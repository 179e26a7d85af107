// Stand-in for the Recruits mod: com.talhanation.recruits.entities.RecruitShieldmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RecruitShieldmanEntity extends AbstractRecruitEntity {

    public RecruitShieldmanEntity(EntityType<? extends RecruitShieldmanEntity> type, Level level) {
        super(type, level);
    }

    /** A shield in his off hand. */
    @Override
    public void setEquipment() {
        m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42740_));
    }
}
