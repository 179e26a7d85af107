// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.CrossbowItem (only what Draroza calls).
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
