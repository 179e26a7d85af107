// Stand-in for the Recruits mod: com.talhanation.recruits.entities.CrossBowmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CrossBowmanEntity extends AbstractRecruitEntity implements IRangedRecruit, IStrategicFire {

    public CrossBowmanEntity(EntityType<? extends CrossBowmanEntity> type, Level level) {
        super(type, level);
    }

    /** A crossbow in hand and bolts (arrows) in his pack. */
    @Override
    public void setEquipment() {
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42717_));
        getInventory().m_6836_(6, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42412_, 32));
    }

    @Override
    public void setShouldStrategicFire(boolean should) {
    }

    @Override
    public void setStrategicFirePos(BlockPos pos) {
    }
}
