// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.MissileExplosion (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

public class MissileExplosion extends net.minecraft.world.level.Explosion {
}
