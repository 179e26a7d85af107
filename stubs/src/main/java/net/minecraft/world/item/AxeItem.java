// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.AxeItem (only what Draroza calls).
package net.minecraft.world.item;

import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class AxeItem extends DiggerItem {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }

    public AxeItem(Item.Properties properties, float attackDamage) {
        super(properties, attackDamage);
    }

    /** An axe digs as an axe. */
    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return action == ToolActions.AXE_DIG;
    }
}
