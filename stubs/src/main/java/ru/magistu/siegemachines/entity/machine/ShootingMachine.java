// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.ShootingMachine (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

public class ShootingMachine extends Machine implements ru.magistu.siegemachines.api.enitity.Shootable {
}
