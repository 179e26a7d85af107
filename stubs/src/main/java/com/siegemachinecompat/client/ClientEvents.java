// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.client.ClientEvents (only what Draroza calls).
package com.siegemachinecompat.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.siegemachinecompat.SiegeMachineCompat;
import com.siegemachinecompat.network.FireSiegePacket;
import com.siegemachinecompat.network.LadderDismountPacket;
import com.siegemachinecompat.network.RamJumpPacket;
import com.siegemachinecompat.network.RamSwingPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

/** The mod's key mappings (the siege screen key starts on B), and what they do. */
public final class ClientEvents {
    private static final String CATEGORY = "key.categories.siegemachinecompat";

    public static final KeyMapping SIEGE_SCREEN_KEY = new KeyMapping("key.siegemachinecompat.siege_screen",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping FIRE_SIEGE_KEY = new KeyMapping("key.siegemachinecompat.fire_siege",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping RAM_SWING_KEY = new KeyMapping("key.siegemachinecompat.ram_swing",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);
    public static final KeyMapping RAM_JUMP_KEY = new KeyMapping("key.siegemachinecompat.ram_jump",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, CATEGORY);
    public static final KeyMapping LADDER_DISMOUNT_KEY = new KeyMapping("key.siegemachinecompat.ladder_dismount",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, CATEGORY);

    /**
     * Each client tick's end, with a player and no screen open: every press of the siege screen key opens the ladder
     * and ram screen, and each of the fire, ram swing, ram jump and ladder dismount keys sends its packet to the server.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        while (SIEGE_SCREEN_KEY.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91080_ == null) mc.m_91152_(new LadderRamScreen());
        }
        while (FIRE_SIEGE_KEY.m_90859_()) send(mc, new FireSiegePacket());
        while (RAM_SWING_KEY.m_90859_()) send(mc, new RamSwingPacket());
        while (RAM_JUMP_KEY.m_90859_()) send(mc, new RamJumpPacket());
        while (LADDER_DISMOUNT_KEY.m_90859_()) send(mc, new LadderDismountPacket());
    }

    private static void send(Minecraft mc, Object packet) {
        if (mc.f_91074_ != null && mc.f_91080_ == null) SiegeMachineCompat.CHANNEL.sendToServer(packet);
    }

}
