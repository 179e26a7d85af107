// Stand-in for the Small Ships mod: com.talhanation.smallships.world.entity.ship.Ship (only what Draroza calls).
package com.talhanation.smallships.world.entity.ship;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A ship: the shields hung on its sides, and those shields as its synced data. */
public class Ship extends Entity {

    public final List<ItemStack> SHIELDS = new ArrayList<>();

    public Ship(EntityType<? extends Ship> type, Level level) {
        super(type, level);
    }

    public void setShieldData(CompoundTag data) {
    }
}
