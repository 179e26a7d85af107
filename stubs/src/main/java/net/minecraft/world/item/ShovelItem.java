// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ShovelItem (with Forge's tool action).
package net.minecraft.world.item;

import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Item.Properties properties) {
        super(properties);
    }

    /** A shovel digs as a shovel. */
    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return action == ToolActions.SHOVEL_DIG;
    }
}
