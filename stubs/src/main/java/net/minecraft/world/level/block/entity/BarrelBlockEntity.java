// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BarrelBlockEntity (with Forge's item handler).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel's 27 slots (BaseContainerBlockEntity) and its menu. */
public class BarrelBlockEntity extends BaseContainerBlockEntity {

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** createMenu: a three-row chest menu over the barrel's slots, as the game's barrel opens. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id,
            net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return new net.minecraft.world.inventory.ChestMenu(id, inventory, this);
    }
}
