// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.MachineType (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

public enum MachineType {
}
