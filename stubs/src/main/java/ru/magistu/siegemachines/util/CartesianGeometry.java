// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.util.CartesianGeometry (only what Draroza calls).
package ru.magistu.siegemachines.util;

public class CartesianGeometry {
}
