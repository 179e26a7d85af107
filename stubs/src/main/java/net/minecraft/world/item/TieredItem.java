// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.TieredItem (only what Draroza calls).
package net.minecraft.world.item;

/** The mod only tests whether an item is one (tools and weapons). */
public class TieredItem extends Item {
    public TieredItem(Item.Properties properties) {
        super(properties);
    }
}
