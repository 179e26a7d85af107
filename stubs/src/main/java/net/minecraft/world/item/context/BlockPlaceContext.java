// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.context.BlockPlaceContext (what placing a block asks).
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/** A player setting a block at the hit position: which way he faces and looks, and whether he crouches. */
public class BlockPlaceContext extends UseOnContext {

    public BlockPlaceContext(Player player, InteractionHand hand, BlockHitResult hit) {
        super(player, hand, hit);
    }

    /** getHorizontalDirection: the horizontal direction the player faces. */
    public Direction m_8125_() {
        return Direction.m_122364_(m_43723_().m_146908_());
    }

    /** isSecondaryUseActive: the player crouches. */
    public boolean m_7078_() {
        return m_43723_().m_6144_();
    }

    /** getNearestLookingDirection: down or up when he looks more than 45 degrees that way, else the way he faces. */
    public Direction m_7820_() {
        float pitch = m_43723_().m_146909_();
        return pitch > 45.0F ? Direction.DOWN : pitch < -45.0F ? Direction.UP : m_8125_();
    }
}
