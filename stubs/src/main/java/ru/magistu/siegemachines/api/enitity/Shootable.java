// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.api.enitity.Shootable (only what Draroza calls).
package ru.magistu.siegemachines.api.enitity;

import net.minecraft.world.entity.LivingEntity;

import ru.magistu.siegemachines.entity.machine.MachineType;
import ru.magistu.siegemachines.entity.projectile.ProjectileBuilder;

/** A machine that shoots. */
public interface Shootable extends Useable {

    LivingEntity asLivingEntity();

    MachineType getMachineType();

    /** Launch speed of its projectile, blocks per tick. */
    float getProjectileInitSpeed();

    ProjectileBuilder getProjectileBuilder();

    /** Whether ammunition it takes is loaded. */
    boolean hasAmmo();

    /** Ticks until it may fire again. */
    int getDelayTicks();

    /** Ticks left of the firing in progress. */
    int getUseTicks();

    /** The turret angles it turns toward: pitch (negative is up) and yaw, degrees. */
    void setTurretRotationsDest(float pitch, float yaw);
}
