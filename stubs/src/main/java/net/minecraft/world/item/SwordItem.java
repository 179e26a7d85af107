// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.SwordItem (only what Draroza calls).
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Item.Properties properties) {
        super(properties);
    }

    public SwordItem(Item.Properties properties, float attackDamage) {
        super(properties, attackDamage);
    }
}
