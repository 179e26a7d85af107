package com.draroza.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the break speed the server mirrored for one block to the local player's digging, for a
 * short while after it arrives.
 */
@Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DigMirrorClient {
    private DigMirrorClient() {}

    /** Sentinel: nothing pending. */
    private static long pos = Long.MIN_VALUE;
    private static float speed;
    private static long at;

    /** How long a mirrored speed stays valid after it arrives. */
    private static final long FRESH_MS = 2500L;

    /**
     * Each call replaces the previous entry, so only one block's speed is mirrored at a time.
     */
    public static void accept(long packed, float newSpeed) {
        pos = packed;
        speed = newSpeed;
        at = System.currentTimeMillis();
    }

    /** LOWEST: runs after other listeners, so the mirrored speed is the one that stands. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof LocalPlayer)) {
            return;
        }
        // With nothing pending, or an entry older than 2500 ms, the event's own speed is left as
        // it is.
        if (pos == Long.MIN_VALUE || System.currentTimeMillis() - at > FRESH_MS) {
            return;
        }
        // Applies only to the exact block packed in pos; any other block keeps its normal speed.
        if (!event.getPosition().isEmpty() && event.getPosition().get().m_121878_() == pos) {
            event.setNewSpeed(speed);
        }
    }
}
