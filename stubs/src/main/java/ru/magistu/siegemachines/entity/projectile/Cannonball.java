// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.Cannonball (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

public class Cannonball extends Missile {
}
