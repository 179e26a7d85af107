package com.draroza.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.siegemachinecompat.client.ClientEvents;
import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.client.gui.CommandScreen;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;

/**
 * When the server supports the command book, replaces the siege ladder/ram screen and the stock
 * recruits command screen with it. Also unbinds the siege screen key from B once per install.
 */
@Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CommandBookHook {

    /** Set once the siege key check has run this session. */
    private static boolean siegeKeySettled;

    private CommandBookHook() {}

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        // Every screen but the siege one leaves through this branch. Only a stock CommandScreen is
        // swapped, and only when the channel exists and there is a player.
        if (!siegeBookScreen(event.getNewScreen())) {
            // Swap the stock command screen for our book, keeping its menu and title.
            if (event.getNewScreen() instanceof CommandScreen stock) {
                if (!CommandClient.available()) {
                    return;
                }
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ == null) {
                    return;
                }
                event.setNewScreen(new CommandBookScreen(stock.m_6262_(), mc.f_91074_.m_150109_(),
                        stock.m_96636_()));
            }
            return;
        }
        if (!CommandClient.available()) {
            return; // not supported here: let the original screen open
        }
        Minecraft mc = Minecraft.m_91087_();
        // Cancelled before the player check, so with no player the siege screen is suppressed and
        // nothing opens in its place.
        event.setCanceled(true);
        if (mc.f_91074_ == null) {
            return;
        }
        // Set before the call, so it is already in place when any screen that call opens reads it.
        CommandBookScreen.openOn = 3;
        CommandEvents.openCommandScreen(mc.f_91074_);
    }

    /** Matches the siege ladder/ram screen by its exact class name. */
    private static boolean siegeBookScreen(Screen screen) {
        // Compares the exact name, so a subclass or a renamed class is not caught.
        return screen != null
                && screen.getClass().getName().equals("com.siegemachinecompat.client.LadderRamScreen");
    }

    /** Runs once, on the first title screen of the session. */
    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (siegeKeySettled || !(event.getScreen()
                instanceof TitleScreen)) {
            return;
        }
        // Set before the try, so a failure is not retried until the next session.
        siegeKeySettled = true;
        try {
            Path file = FMLPaths.CONFIGDIR.get()
                    .resolve("draroza-client.properties");
            Properties props = new Properties();
            // Loading the existing file first keeps its other keys when it is stored again.
            // FirstLookScreen uses the same file.
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
            }
            if ("true".equals(props.getProperty("siegeKeyUnbound"))) {
                return; // already settled this install; never touch the binding again
            }
            KeyMapping key = ClientEvents.SIEGE_SCREEN_KEY;
            // Only a B binding is cleared and any other key the player chose is left. The flag is
            // still written either way, so a later rebind to B is kept.
            if (key != null && key.getKey().m_84873_() == GLFW.GLFW_KEY_B) {
                key.m_90848_(InputConstants.f_84822_);
                KeyMapping.m_90854_();
                Minecraft.m_91087_().f_91066_.m_92169_();
            }
            props.setProperty("siegeKeyUnbound", "true");
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "Draroza client one-time settings");
            }
        } catch (Throwable ignored) {
            // Never let this take the title screen down with it.
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Don't carry another realm's book into the next session.
        CommandClient.data = new CompoundTag();
    }
}
