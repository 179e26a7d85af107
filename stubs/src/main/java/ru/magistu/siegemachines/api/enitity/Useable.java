// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.api.enitity.Useable (only what Draroza calls).
package ru.magistu.siegemachines.api.enitity;

import net.minecraft.world.entity.LivingEntity;

/** A machine its rider works: what it is for, and using it. */
public interface Useable {

    enum UsageType {
        SHOOT,
        RAM,
        CLIMB
    }

    UsageType getUsage();

    /** The rider works the machine once (fires it, swings it). */
    void use(LivingEntity user);

    /** Whether it stays where it was built. */
    boolean isStationary();

    /** The yaw the machine turns toward. */
    void setYawDest(float yaw);
}
