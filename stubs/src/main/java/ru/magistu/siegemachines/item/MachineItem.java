// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.item.MachineItem (only what Draroza calls).
package ru.magistu.siegemachines.item;

import net.minecraft.world.item.Item;

import ru.magistu.siegemachines.entity.machine.MachineType;

/** The item a machine of one type is placed from and packs back into. */
public class MachineItem extends Item {

    public MachineItem(Item.Properties properties, MachineType type) {
        super(properties);
    }
}
