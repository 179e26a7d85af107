/*
 * Defines a key mapping, defaulting to J under the draroza category, that asks ChanceryScreen to
 * open. Each client tick, in its END phase only, the handler polls the mapping and requests the
 * screen only while f_91080_ is null and f_91074_ is set.
 */
package com.draroza.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * The key that opens the chancery screen, checked once per client tick while no other screen
 * is open.
 */
@Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChanceryKeys {

    public static final KeyMapping OPEN = new KeyMapping("key.draroza.chancery",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.draroza");

    private ChanceryKeys() {}

    public static void onRegister(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases, so filtering to END keeps the check to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        while (OPEN.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                ChanceryScreen.request();
            }
        }
    }
}
