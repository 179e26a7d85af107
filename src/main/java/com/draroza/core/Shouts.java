/*
 * Keeps a per-player shout mute flag in PlayerData under one key and lets players change it with a
 * /shouts command: bare /shouts reports the current setting, "off" mutes and "on" unmutes. hears
 * turns the stored flag into a yes-or-no for delivery.
 */
package com.draroza.core;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets each player mute or unmute shouts with /shouts. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Shouts {

    private Shouts() {}

    /**
     * The stored value is true when muted, which is why hears negates it; a different key would
     * not find flags already saved.
     */
    private static final String TAG = "wsShoutsMuted";

    /** Whether shouts reach this player. True unless they muted them. */
    public static boolean hears(ServerPlayer p) {
        try {
            // Any exception while reading the flag counts as not muted, so a read failure never
            // keeps shouts from the player.
            return !PlayerData.getBoolean(p, TAG);
        } catch (Exception e) {
            return true;
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("shouts")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("off").executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.m_82127_("on").executes(ctx -> set(ctx.getSource(), false))));
    }

    private static int status(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        // Sources that are not players, such as the server console, get no reply and a result of
        // 0.
        if (p == null) return 0;
        boolean muted = PlayerData.getBoolean(p, TAG);
        src.m_288197_(() -> Component.m_237113_(muted
                ? "§7Shouts are §fmuted§7 for you. §f/shouts on§7 to hear them again."
                : "§7You hear shouts. §f/shouts off§7 to mute them."), false);
        return 1;
    }

    private static int set(CommandSourceStack src, boolean muted) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // "off" passes true and "on" passes false, so the stored flag means muted.
        PlayerData.putBoolean(p, TAG, muted);
        src.m_288197_(() -> Component.m_237113_(muted
                ? "§7Shouts are now §fmuted§7 for you. §8(/shouts on to hear them again)"
                : "§7You will hear shouts again."), false);
        return 1;
    }
}
