// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.SiegeLadder (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

public class SiegeLadder extends Machine {
}
