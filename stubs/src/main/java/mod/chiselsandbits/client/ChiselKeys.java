// Stand-in for Chisels & Bits: its key mappings (undo starts on Z) and what the undo key does.
package mod.chiselsandbits.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.host.Host;

import org.lwjgl.glfw.GLFW;

import mod.chiselsandbits.network.UndoPacket;

/** The mod's key mappings, and what the undo key does. */
public final class ChiselKeys {
    public static final KeyMapping UNDO_KEY = new KeyMapping("key.chiselsandbits.undo",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.chiselsandbits");

    private ChiselKeys() {}

    /** Each client tick's end: every press of the undo key, with a player and no screen open, sends an undo packet. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        while (UNDO_KEY.m_90859_()) {
            ServerPlayer sender = Host.current() == null ? null : Host.current().clientPlayer();
            if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91080_ == null && sender != null) {
                new UndoPacket().handle(Runnable::run, sender.f_8906_, sender);
            }
        }
    }
}
