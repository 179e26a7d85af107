// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.ItemEntity (only what Draroza calls).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack of items lying in the world. */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.bbWidth = 0.25F;
        this.bbHeight = 0.25F;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
    }
}
