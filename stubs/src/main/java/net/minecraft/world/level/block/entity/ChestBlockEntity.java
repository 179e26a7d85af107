// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.ChestBlockEntity (with Forge's item handler).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots (BaseContainerBlockEntity) and its menu. */
public class ChestBlockEntity extends BaseContainerBlockEntity {

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** createMenu: the chest's menu over its slots. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id,
            net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return new net.minecraft.world.inventory.ChestMenu(id, inventory, this);
    }

    /** getDisplayName: the chest's screen title. */
    @Override
    public net.minecraft.network.chat.Component m_5446_() {
        return net.minecraft.network.chat.Component.m_237115_("container.chest");
    }
}
