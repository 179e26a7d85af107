// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BowItem (only what Draroza calls).
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }
}
