package com.draroza.recruits;

import com.talhanation.recruits.FactionEvent;
import com.draroza.Draroza;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cancels Recruits' {@link FactionEvent.Created} and {@link FactionEvent.PlayerJoined} when a player
 * without operator permissions triggers them, pointing them to the realm commands instead.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class FactionLock {

    /** Permission level that may still found and join Recruits factions. */
    private static final int OP_LEVEL = 2;

    /**
     * Event handlers only; no instances.
     */
    private FactionLock() {
    }

    @SubscribeEvent
    public static void onCreated(FactionEvent.Created event) {
        ServerPlayer p = event.getCreator();
        // A null player is let through, and so is anyone at permission level 2 or above.
        if (p == null || p.m_20310_(OP_LEVEL)) return; // operators pass

        // Cancel before messaging so the faction is refused even if the message or log step fails.
        event.setCanceled(true);
        p.m_213846_(Component.m_237113_("§cDraroza's realms are the only factions here — §f/realm found§c to raise one."));
        Draroza.LOGGER.info("[Draroza] refused a Recruits faction founded by {}.", p.m_36316_().getName());
    }

    @SubscribeEvent
    public static void onJoined(FactionEvent.PlayerJoined event) {
        ServerPlayer p = event.getPlayer();
        if (p == null || p.m_20310_(OP_LEVEL)) return; // operators pass

        event.setCanceled(true);
        p.m_213846_(Component.m_237113_("§cRealms are joined by invitation — §f/realm join§c, not the Recruits faction screen."));
        Draroza.LOGGER.info("[Draroza] refused {} joining a Recruits faction.", p.m_36316_().getName());
    }
}
