// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.living.ShieldBlockEvent (only what Draroza calls).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private float blocked;

    /**
     * Takes no damage source, which Forge's constructor does.
     */
    public ShieldBlockEvent(LivingEntity blocker, float blocked) {
        super(blocker);
        this.blocked = blocked;
    }

    public float getBlockedDamage() {
        return blocked;
    }

    public void setBlockedDamage(float blocked) {
        this.blocked = blocked;
    }
}
