// Stand-in for the Recruits mod: com.talhanation.recruits.init.ModShortcuts (only what Draroza calls).
package com.talhanation.recruits.init;

import com.mojang.blaze3d.platform.InputConstants;

import com.talhanation.recruits.CommandEvents;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

/** Recruits' key mappings, and what its command and faction keys do. */
public class ModShortcuts {

    /** Opens the command screen; R by default. */
    public static final KeyMapping COMMAND_SCREEN_KEY = new KeyMapping("key.recruits.command_screen",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "category.recruits");

    /** Opens the faction screen; U by default. */
    public static final KeyMapping FACTION_SCREEN_KEY = new KeyMapping("key.recruits.faction_screen",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "category.recruits");

    /**
     * Each client tick's end: every press of the command key opens the command screen, and of the faction key the
     * faction screen, with a player and no screen open.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        while (COMMAND_SCREEN_KEY.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91080_ == null) CommandEvents.openCommandScreen(mc.f_91074_);
        }
        while (FACTION_SCREEN_KEY.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91080_ == null) mc.m_91152_(new com.talhanation.recruits.client.gui.FactionScreen());
        }
    }
}
