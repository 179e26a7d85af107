package com.draroza.ship;

import com.talhanation.smallships.world.entity.ship.Ship;
import com.draroza.Draroza;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side guards for ships: clears runaway shield lists, stops unridden ships from drifting,
 * and refuses mounting a shield on a ship while the player is riding a ship.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ShipShieldGuard {

    private ShipShieldGuard() {}

    /** Shield count above which a ship's shield list is treated as runaway and cleared. */
    private static final int HARD_CAP = 64;

    /**
     * Counts server ticks. When it wraps past Integer.MAX_VALUE it goes negative, but consecutive
     * values still hit a remainder of 0 every 20 ticks.
     */
    private static int tick = 0;

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // This is the same side test as in seatedShield: ships joining a client level are left
        // alone, and only the server caps shields.
        if (event.getLevel().m_5776_()) return;
        // Capping on join clears an oversized list before the first once-a-second sweep sees it.
        if (event.getEntity() instanceof Ship ship) capShields(ship);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase keeps the counter at one step per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % 20 != 0) return; // once a second

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (ServerLevel level : server.m_129785_()) {
            // Every ship in every level is checked each second; both checks return early when
            // there is nothing to do.
            for (Entity ent : level.m_8583_()) {
                if (ent instanceof Ship ship) {
                    capShields(ship);
                    pinDrift(ship);
                }
            }
        }
    }

    /** Stop a ship nobody is riding from coasting on its leftover velocity. */
    private static void pinDrift(Ship ship) {
        // Any failure is swallowed so one ship cannot stop the sweep over the others.
        try {
            if (ship.m_20160_()) return; // someone is aboard
            Vec3 m = ship.m_20184_();
            // A missing or near-zero motion vector (below 1e-6) is left alone, so a still ship is
            // not touched again every second.
            if (m == null || m.m_82556_() < 1e-6) return;
            ship.m_20256_(Vec3.f_82478_);
            ship.f_19812_ = true;
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (seatedShield(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            // Cancelled with FAIL, so the interaction is refused rather than handled.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    // Interactions at a specific point on the entity arrive through this event instead; same check.
    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (seatedShield(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static boolean seatedShield(Player p, Entity target) {
        if (!(target instanceof Ship)) return false;
        // A shield in either hand counts.
        boolean hasShield = p.m_21205_().m_41720_() instanceof ShieldItem
                || p.m_21206_().m_41720_() instanceof ShieldItem;
        if (!hasShield) return false;
        // Refused only while the player rides a ship somewhere up the vehicle chain.
        Entity v = p.m_20202_();
        // The chain is followed at most 8 steps, so a looping chain cannot hang the check; a ship
        // further up than that is not noticed.
        for (int i = 0; v != null && i < 8; i++, v = v.m_20202_()) {
            if (v instanceof Ship) {
                // The interact events also fire client-side; tell the player once, from the server.
                if (!p.m_9236_().m_5776_()) {
                    p.m_5661_(Component.m_237113_("\u00a7cStep off the ship to mount a shield on one."), true);
                }
                return true;
            }
        }
        return false;
    }

    private static void capShields(Ship ship) {
        try {
            // Lists of up to HARD_CAP (64) are kept as they are; a larger one is wiped entirely,
            // not trimmed to 64.
            if (ship.SHIELDS == null || ship.SHIELDS.size() <= HARD_CAP) return;
            // The size is read before clearing so the log reports how many were dropped.
            int n = ship.SHIELDS.size();
            // Clear the list and reset its synced data to an empty tag.
            ship.SHIELDS.clear();
            ship.setShieldData(new CompoundTag());
            Draroza.LOGGER.warn("[Draroza/Ship] cleared runaway shields ({}) on {} at {}", n, ship.m_6095_(), ship.m_20183_());
        } catch (Throwable ignored) {}
    }

}
