// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.LadderSeat (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** One rung-seat of a siege ladder; its highness runs from 0 (foot) to 1 (top). */
public class LadderSeat extends Entity {

    public SiegeLadder parent;
    private float highness;

    public LadderSeat(EntityType<? extends LadderSeat> type, Level level) {
        super(type, level);
    }

    /** A seat is there only with its ladder: one loaded or spawned alone leaves at once (its ladder makes its own). */
    @Override
    public void onAddedToWorld() {
        if (parent == null) m_146870_();
    }

    public float getHighness() {
        return highness;
    }

    public void setHighness(float highness) {
        this.highness = Math.max(0.0F, Math.min(1.0F, highness));
    }
}
