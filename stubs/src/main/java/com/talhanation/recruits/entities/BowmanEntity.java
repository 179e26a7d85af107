// Stand-in for the Recruits mod: com.talhanation.recruits.entities.BowmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import com.talhanation.recruits.config.RecruitsServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit, IStrategicFire {

    private boolean shouldStrategicFire;
    private BlockPos strategicFirePos;
    private int drawn;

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

    /** Recruits' bow goal: at a living target within 32 blocks he looses every 40 ticks (performRangedAttack). */
    @Override
    public void m_8119_() {
        super.m_8119_();
        LivingEntity target = m_5448_();
        if (target == null || !target.m_6084_() || m_20280_(target) > 32 * 32) drawn = 0;
        else if (++drawn >= 40) {
            drawn = 0;
            m_6504_(target, 1.0F);
        }
    }

    /** performRangedAttack: an arrow from his bow at the target, one taken from his pack; only a bow (BowItem) shoots. */
    public void m_6504_(LivingEntity target, float power) {
        if (!(m_21205_().m_41720_() instanceof BowItem)) return;
        SimpleContainer pack = getInventory();
        int slot = -1;
        for (int i = 0; i < pack.m_6643_() && slot < 0; i++) if (pack.m_8020_(i).m_204117_(ItemTags.f_13161_)) slot = i;
        boolean cost = RecruitsServerConfig.RangedRecruitsNeedArrowsToShoot.get();
        if (cost && slot < 0) return;
        Arrow arrow = new Arrow(m_9236_(), this);
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        double dy = target.m_20186_() + target.m_20192_() / 2 - arrow.m_20186_();
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F * power, 4.0F);
        if (cost) pack.m_8020_(slot).m_41774_(1);
        m_9236_().m_7967_(arrow);
    }
}
