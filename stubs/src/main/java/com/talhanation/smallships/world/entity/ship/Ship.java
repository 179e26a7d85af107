// Stand-in for the Small Ships mod: com.talhanation.smallships.world.entity.ship.Ship (only what Draroza calls).
package com.talhanation.smallships.world.entity.ship;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A ship: the shields hung on its sides, and those shields as its synced data; a player's use hangs a shield or boards.
 * Its rider sets the sail a step higher with each press of his forward key, and the wind in it drives the ship the
 * way it faces; each tick the water takes a share of its speed. With nobody aboard the sail is struck and it coasts.
 */
public class Ship extends Entity {
    /** The highest sail, and the speed each step of sail gives a tick (blocks a tick), and what a tick leaves of the speed. */
    private static final int FULL_SAIL = 4;
    private static final double THRUST = 0.005;
    private static final double DRAG = 0.95;

    public final List<ItemStack> SHIELDS = new ArrayList<>();
    /** The sail: 0 struck, up to FULL_SAIL. */
    private int sail;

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

    /** The first passenger steers, when he is a player. */
    @Override
    public LivingEntity m_6688_() {
        return m_146895_() instanceof Player p ? p : null;
    }

    /** The rider pressed his forward key: the sail goes a step higher, for him who steers. */
    public void sailUp(Player rider) {
        if (rider == m_6688_() && sail < FULL_SAIL) sail++;
    }

    /** A tick: the sail drives the ship the way it faces (yaw 0 is south, +z) and the water slows it; its passengers ride it. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6688_() == null) sail = 0;
        double yaw = Math.toRadians(m_146908_());
        Vec3 motion = m_20184_().m_82490_(DRAG).m_82520_(-Math.sin(yaw) * sail * THRUST, 0.0, Math.cos(yaw) * sail * THRUST);
        if (motion.m_82556_() > 0.0) {
            m_6478_(MoverType.SELF, motion);
            if (f_19862_) motion = Vec3.f_82478_;   // run into a block: stopped
        }
        m_20256_(motion);
    }

    public void setShieldData(CompoundTag data) {
    }
}
