// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.LadderSeat (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** One rung-seat of a siege ladder; its highness runs from 0 (foot) to 1 (top). */
public class LadderSeat extends Entity {
    /** How far up and forward (the way the ladder faces) its top seat is from the ladder's foot, blocks. */
    private static final double RISE = 6.0, RUN = 4.0;

    public SiegeLadder parent;
    private float highness;

    public LadderSeat(EntityType<? extends LadderSeat> type, Level level) {
        super(type, level);
    }

    public float getHighness() {
        return highness;
    }

    public void setHighness(float highness) {
        this.highness = Math.max(0.0F, Math.min(1.0F, highness));
    }

    /** Where the seat is: up its leaning ladder by its highness. */
    @Override
    public Vec3 m_20182_() {
        if (parent == null) return super.m_20182_();
        double yaw = Math.toRadians(parent.m_146908_());
        return parent.m_20182_().m_82520_(-Math.sin(yaw) * RUN * highness, RISE * highness, Math.cos(yaw) * RUN * highness);
    }
}
