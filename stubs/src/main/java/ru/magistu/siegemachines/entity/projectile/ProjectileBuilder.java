// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.ProjectileBuilder (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

/** What a machine shoots: the gravity its projectile falls with, blocks per tick squared. */
public class ProjectileBuilder {

    public final float gravity;

    public ProjectileBuilder(float gravity) {
        this.gravity = gravity;
    }
}
