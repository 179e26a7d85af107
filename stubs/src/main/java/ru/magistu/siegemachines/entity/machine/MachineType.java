// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.MachineType (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.projectile.ProjectileBuilder;

/**
 * The kinds of machine and their figures: usage, turret pitch limits (degrees, up positive), turret
 * pivot offset, body turn speed (degrees a tick; 0 means the body does not turn and the turret takes
 * the bearing), whether it stays put, reload and firing ticks, projectile speed, the projectile's entity
 * (siegemachines:&lt;name&gt;) and its gravity.
 */
public enum MachineType {
    BALLISTA(Useable.UsageType.SHOOT, -10.0F, 30.0F, new Vec3(0.0, 1.5, 0.5), 0.0F, false, 60, 5, 3.5F, "giant_arrow", 0.0F),
    CULVERIN(Useable.UsageType.SHOOT, -10.0F, 20.0F, new Vec3(0.0, 1.0, 0.5), 0.0F, false, 100, 5, 3.0F, "cannonball", 0.05F),
    BATTERING_RAM(Useable.UsageType.RAM, 0.0F, 0.0F, Vec3.f_82478_, 1.0F, false, 80, 20, 0.0F, null, 0.0F),
    SIEGE_LADDER(Useable.UsageType.CLIMB, 0.0F, 0.0F, Vec3.f_82478_, 1.0F, false, 0, 0, 0.0F, null, 0.0F);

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
                String projectile, float gravity) {
        this.usage = usage;
        this.turretminpitch = turretminpitch;
        this.turretmaxpitch = turretmaxpitch;
        this.turretpivot = turretpivot;
        this.rotationspeed = rotationspeed;
        this.stationary = stationary;
        this.delaytime = delaytime;
        this.usetime = usetime;
        this.projectilespeed = projectilespeed;
        this.projectile = new ProjectileBuilder(projectile, gravity);
    }
}
