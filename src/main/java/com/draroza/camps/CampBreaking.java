package com.draroza.camps;

import com.draroza.combat.DigMirror;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Slows non-creative players digging a built camp's fabric ({@link CampFabric}), so each block
 * takes about {@link CampConfig#FABRIC_BREAK_SECONDS} seconds scaled by its softness. Gate blocks
 * are left at normal speed.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CampBreaking {

    private CampBreaking() {}

    /** Per-player tell throttle — a working crew should hear it once, not every block. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();
    private static final long TELL_MS = 20_000L;
    /** Floor on the slowed break time, in seconds. */
    private static final float MIN_SECONDS = 1.0f;

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Only server players are slowed; creative players break at normal speed.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || p.m_7500_()) return;
        var maybe = event.getPosition();
        if (maybe.isEmpty()) return;
        BlockPos pos = maybe.get();
        BlockState state = event.getState();
        float hardness = state.m_60800_(p.m_9236_(), pos);
        if (hardness <= 0f) return; // instamine/unbreakable: vanilla's call, not ours
        CampState cs = CampState.get(p.f_8924_);
        Camp c = CampDefence.owning(cs, p, pos);
        if (c == null || !c.built) return;
        // Gate blocks keep their normal break speed.
        if (CampGate.isGateBlock(state)) return;
        if (!CampFabric.of(c).contains(pos.m_121878_())) return; // only the camp's fabric is slowed
        int seconds = CampConfig.FABRIC_BREAK_SECONDS;
        if (seconds <= 0) return; // slowing disabled
        // Scale the configured time by the block's material softness.
        float target = Math.max(MIN_SECONDS, seconds * CampPalisade.softness(state));
        float ticks = target * 20f;
        // With vanilla's per-tick progress of speed / hardness / 30 for a harvestable block, this
        // breaks in about `ticks` ticks. Example: hardness 2 and 100 ticks give speed 0.6. The
        // original speed is replaced, so tool and enchantments stop mattering.
        event.setNewSpeed(hardness * 30f / ticks);
        // Pass the slowed speed on to the dig mirror.
        DigMirror.mirror(p, pos, event.getNewSpeed());
        // Throttled notice to the player.
        tell(p, "§7Their timber is set to stand — about §f" + Math.round(target) + "s§7 a course.");
    }

    /**
     * The first notice goes out at once; later ones within TELL_MS of the last one sent are
     * dropped.
     */
    private static void tell(ServerPlayer p, String msg) {
        long now = System.currentTimeMillis();
        Long last = TOLD.get(p.m_20148_());
        if (last != null && now - last < TELL_MS) return;
        TOLD.put(p.m_20148_(), now);
        p.m_213846_(Component.m_237113_(msg));
    }

    /**
     * Clears the throttle so this player's next notice is sent at once.
     */
    public static void forget(UUID player) {
        TOLD.remove(player);
    }
}
