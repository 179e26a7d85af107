// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.LadderSeat (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

public class LadderSeat extends net.minecraft.world.entity.Entity {
}
