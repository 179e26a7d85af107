// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DiggerItem (only what Draroza calls).
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Item.Properties properties) {
        super(properties);
    }

    public DiggerItem(Item.Properties properties, float attackDamage) {
        super(properties, attackDamage);
    }
}
