// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.item.MachineItem (only what Draroza calls).
package ru.magistu.siegemachines.item;

public class MachineItem extends net.minecraft.world.item.Item {
}
