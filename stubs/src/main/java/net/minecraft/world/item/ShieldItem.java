// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ShieldItem (only what Draroza calls).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Used, a shield is raised (the player uses it, BLOCK) until let go. */
public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return new InteractionResultHolder<>(InteractionResult.CONSUME, player.m_21120_(hand));
    }
}
