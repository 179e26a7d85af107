// Stand-in for the Small Ships mod: com.talhanation.smallships.world.entity.ship.Ship (only what Draroza calls).
package com.talhanation.smallships.world.entity.ship;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A ship: the shields hung on its sides, and those shields as its synced data; a player's use hangs a shield or boards. */
public class Ship extends Entity {

    public final List<ItemStack> SHIELDS = new ArrayList<>();

    public Ship(EntityType<? extends Ship> type, Level level) {
        super(type, level);
    }

    /** A shield in the player's main hand is hung on the ship's side; with anything else he boards it. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21205_();
        if (held.m_41720_() instanceof ShieldItem) {
            SHIELDS.add(held.m_41620_(1));
            return InteractionResult.SUCCESS;
        }
        return player.m_7998_(this, false) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    public void setShieldData(CompoundTag data) {
    }
}
