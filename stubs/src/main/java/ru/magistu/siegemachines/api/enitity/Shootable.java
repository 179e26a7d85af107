// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.api.enitity.Shootable (only what Draroza calls).
package ru.magistu.siegemachines.api.enitity;

public interface Shootable {
}
