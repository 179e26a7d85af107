// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.Missile (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

public class Missile extends net.minecraft.world.entity.projectile.AbstractArrow {
}
