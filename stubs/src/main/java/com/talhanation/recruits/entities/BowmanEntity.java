// Stand-in for the Recruits mod: com.talhanation.recruits.entities.BowmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit, IStrategicFire {

    private boolean shouldStrategicFire;
    private BlockPos strategicFirePos;

    public BowmanEntity(EntityType<? extends BowmanEntity> type, Level level) {
        super(type, level);
    }

    public boolean getShouldStrategicFire() {
        return shouldStrategicFire;
    }

    @Override
    public void setShouldStrategicFire(boolean should) {
        this.shouldStrategicFire = should;
    }

    /** The spot he is told to shoot at; null for none. */
    public BlockPos StrategicFirePos() {
        return strategicFirePos;
    }

    @Override
    public void setStrategicFirePos(BlockPos pos) {
        this.strategicFirePos = pos;
    }

    /** A bow in hand and a quiver of arrows in his pack. */
    @Override
    public void setEquipment() {
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42411_));
        getInventory().m_6836_(6, new ItemStack(net.minecraft.world.item.Items.f_42412_, 32));
    }

    /** Wears the weapon in his main hand by one point. */
    public void damageMainHandItem() {
        ItemStack held = m_21205_();
        if (held.m_41763_()) held.m_41784_().m_128405_("Damage", held.m_41773_() + 1);
    }
}
