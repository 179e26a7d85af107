// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.MachineType (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.projectile.ProjectileBuilder;

/**
 * The kinds of machine and their figures: usage, turret pitch limits (degrees, up positive), turret
 * pivot offset, body turn speed (degrees a tick; 0 means the body does not turn and the turret takes
 * the bearing), whether it stays put, reload and firing ticks, projectile speed and gravity.
 */
public enum MachineType {
    MORTAR(Useable.UsageType.SHOOT, 10.0F, 80.0F, new Vec3(0.0, 1.0, 0.5), 1.0F, false, 100, 10, 2.0F, 0.05F),
    CULVERIN(Useable.UsageType.SHOOT, -10.0F, 30.0F, new Vec3(0.0, 1.0, 1.0), 1.0F, false, 120, 10, 3.0F, 0.03F),
    TREBUCHET(Useable.UsageType.SHOOT, 30.0F, 70.0F, new Vec3(0.0, 6.0, 0.0), 0.0F, true, 200, 60, 2.5F, 0.05F),
    CATAPULT(Useable.UsageType.SHOOT, 20.0F, 60.0F, new Vec3(0.0, 2.0, 0.0), 0.5F, false, 160, 40, 2.0F, 0.05F),
    BALLISTA(Useable.UsageType.SHOOT, -10.0F, 30.0F, new Vec3(0.0, 1.5, 0.5), 0.0F, false, 60, 5, 3.5F, 0.0F),
    BATTERING_RAM(Useable.UsageType.RAM, 0.0F, 0.0F, Vec3.f_82478_, 1.0F, false, 80, 20, 0.0F, 0.0F),
    SIEGE_LADDER(Useable.UsageType.CLIMB, 0.0F, 0.0F, Vec3.f_82478_, 1.0F, false, 0, 0, 0.0F, 0.0F);

    public final Useable.UsageType usage;
    public final float turretminpitch;
    public final float turretmaxpitch;
    public final Vec3 turretpivot;
    public final float rotationspeed;
    public final boolean stationary;
    public final int delaytime;
    public final int usetime;
    public final float projectilespeed;
    public final ProjectileBuilder projectile;

    MachineType(Useable.UsageType usage, float turretminpitch, float turretmaxpitch, Vec3 turretpivot,
                float rotationspeed, boolean stationary, int delaytime, int usetime, float projectilespeed,
                float gravity) {
        this.usage = usage;
        this.turretminpitch = turretminpitch;
        this.turretmaxpitch = turretmaxpitch;
        this.turretpivot = turretpivot;
        this.rotationspeed = rotationspeed;
        this.stationary = stationary;
        this.delaytime = delaytime;
        this.usetime = usetime;
        this.projectilespeed = projectilespeed;
        this.projectile = new ProjectileBuilder(gravity);
    }
}
