/*
 * Stores two per-player flags that silence horizon alerts and camp rumours, and serves the /alerts
 * and /recruitalerts commands that show and change them. Each flag records that the feature is
 * off. A command with no explicit state toggles its flag, and the status view offers clickable
 * buttons that run the opposite command.
 */
package com.draroza.world;

import com.draroza.core.Chat;
import com.draroza.core.PlayerData;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player opt-out of the horizon alerts (the bearing and range of enemy
 * ships and siege engines) and of camp rumours. Stored wsAlertsOff and
 * wsCampRumoursOff.
 *
 * /alerts           status of both toggles
 * /alerts on|off    horizon bearings    (alias: /recruitalerts)
 * /alerts horizon on|off
 * /alerts camps on|off   camp rumours
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class AlertToggle {

    /**
     * The stored value is true when the feature is silenced, so isOff and campsOff return it
     * directly.
     */
    private static final String TAG = "wsAlertsOff";
    private static final String TAG_CAMPS = "wsCampRumoursOff";

    private AlertToggle() {}

    /** True if this player has silenced horizon alerts. */
    public static boolean isOff(ServerPlayer p) { return PlayerData.getBoolean(p, TAG); }

    /** True if this player has silenced camp rumours. */
    public static boolean campsOff(ServerPlayer p) { return PlayerData.getBoolean(p, TAG_CAMPS); }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both names get the same command tree, so /recruitalerts camps off works like /alerts
        // camps off.
        for (String name : new String[]{"alerts", "recruitalerts"}) {
            // Bare on and off and horizon on and off all go to apply. Bare horizon and bare camps
            // pass null, which toggles the flag.
            event.getDispatcher().register(Commands.m_82127_(name)
                    .executes(ctx -> status(ctx.getSource().m_230896_()))
                    .then(Commands.m_82127_("on").executes(ctx -> apply(ctx.getSource().m_230896_(), true)))
                    .then(Commands.m_82127_("off").executes(ctx -> apply(ctx.getSource().m_230896_(), false)))
                    .then(Commands.m_82127_("horizon")
                            .executes(ctx -> apply(ctx.getSource().m_230896_(), null))
                            .then(Commands.m_82127_("on").executes(ctx -> apply(ctx.getSource().m_230896_(), true)))
                            .then(Commands.m_82127_("off").executes(ctx -> apply(ctx.getSource().m_230896_(), false))))
                    .then(Commands.m_82127_("camps")
                            .executes(ctx -> camps(ctx.getSource().m_230896_(), null))
                            .then(Commands.m_82127_("on").executes(ctx -> camps(ctx.getSource().m_230896_(), true)))
                            .then(Commands.m_82127_("off").executes(ctx -> camps(ctx.getSource().m_230896_(), false))))
            );
        }
    }

    private static int status(ServerPlayer p) {
        // Returns 0, a failed command, when the source has no player to store the flag on.
        if (p == null) return 0;
        boolean horizon = !isOff(p);
        boolean camps = !campsOff(p);
        p.m_213846_(Chat.row(
                "§7Horizon alerts " + (horizon ? "§aON" : "§cOFF") + "§7:",
                Chat.button(horizon ? "turn off" : "turn on",
                        "/alerts horizon " + (horizon ? "off" : "on"),
                        "Bearings to enemy ships and siege engines, while at war", ChatFormatting.YELLOW)));
        p.m_213846_(Chat.row(
                "§7Camp rumours " + (camps ? "§aON" : "§cOFF") + "§7:",
                Chat.button(camps ? "turn off" : "turn on",
                        "/alerts camps " + (camps ? "off" : "on"),
                        "A bearing to a camp when you come near one", ChatFormatting.YELLOW)));
        return 1;
    }

    /** {@code on == null} toggles; otherwise sets the state explicitly. */
    private static int camps(ServerPlayer p, Boolean on) {
        if (p == null) return 0;
        // Toggling inverts the stored value; for example, rumours that are currently on (off =
        // false) become off = true. An explicit on stores off = false.
        boolean off = (on == null) ? !campsOff(p) : !on;
        PlayerData.putBoolean(p, TAG_CAMPS, off);
        p.m_213846_(Component.m_237113_(off
                ? "§7Camp rumours §cOFF§7 — you will not be told of camps you pass. "
                  + "§8(/alerts camps on to restore.)"
                : "§7Camp rumours §aON§7 — you'll hear of a camp when you come near one."));
        return 1;
    }

    /** {@code on == null} toggles; otherwise sets the state explicitly. */
    private static int apply(ServerPlayer p, Boolean on) {
        if (p == null) return 0;
        // Same rule as the camps flag: null inverts the stored value, and true or false is stored
        // as its negation.
        boolean off = (on == null) ? !isOff(p) : !on;
        PlayerData.putBoolean(p, TAG, off);
        p.m_213846_(Component.m_237113_(off
                ? "§7Horizon alerts §cOFF§7 — no more bearings to enemy ships and siege engines. "
                  + "§8(/alerts on to restore.)"
                : "§7Horizon alerts §aON§7 — you'll be given the bearing and "
                  + "range of enemy ships and siege engines again."));
        return 1;
    }
}
