// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.Machine (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

public abstract class Machine extends net.minecraft.world.entity.Mob {
}
