package com.draroza.combat;

import com.draroza.network.DigSpeedPacket;
import com.draroza.network.DrarozaNet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Mirrors a server-computed dig speed to the digging client.
 *
 * Cheap: a packet is sent only when the block or the speed changes, or after
 * {@link #REFRESH_MS} has passed, and only to clients that have the channel.
 */
public final class DigMirror {
    private DigMirror() {}

    private record Last(long pos, float speed, long at) {}
    private static final Map<UUID, Last> LAST = new HashMap<>();
    private static final long REFRESH_MS = 1000;

    /** Sends the dig speed for {@code pos} to {@code p}'s client, skipping repeats. */
    public static void mirror(ServerPlayer p, BlockPos pos, float speed) {
        // A player without a connection has no client to mirror to, so nothing is sent or
        // recorded.
        if (p == null || pos == null || p.f_8906_ == null) return;
        long now = System.currentTimeMillis();
        // Packing the position into a long lets the repeat check compare it by value.
        long at = pos.m_121878_();
        Last last = LAST.get(p.m_20148_());
        // Re-send only on a change, or after a gap.
        if (last != null && last.pos == at && Math.abs(last.speed - speed) < 1e-4f
                && now - last.at < REFRESH_MS) return;
        // Only talk to clients that actually have this channel (safe for vanilla clients).
        if (!DrarozaNet.DIG.isRemotePresent(p.f_8906_.f_9742_)) return;
        // Recorded only after the channel check, so a client without the channel is rechecked on
        // every call and never suppressed.
        LAST.put(p.m_20148_(), new Last(at, speed, now));
        DrarozaNet.DIG.send(
                PacketDistributor.PLAYER.with(() -> p),
                new DigSpeedPacket(at, speed));
    }

    /** Forget a player's last mirrored state. */
    public static void forget(UUID player) { LAST.remove(player); }
}
