// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.CrossbowItem (only what Draroza calls).
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    /** use: looses an arrow (3.15 blocks a tick), marked as shot from a crossbow. */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return loose(level, player, hand, 3.15F, true);
    }
}
