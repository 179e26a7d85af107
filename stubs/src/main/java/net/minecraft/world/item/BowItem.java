// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BowItem (only what Draroza calls).
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    /** use: looses an arrow at full draw (3 blocks a tick). */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return loose(level, player, hand, 3.0F, false);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }
}
