package com.draroza.claims;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When a block place is cancelled, the client may still show the block for a moment. A player who climbs onto such a
 * phantom block and has nothing real beneath them is put back on the ground they stood on when the place was cancelled.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class GhostBlockGuard {

    private GhostBlockGuard() {}

    // How long an anchor stays valid after a cancelled place.
    private static final long HOLD_MS = 3000;
    private static final double RISE = 1.5;  // height above the anchor at which the player counts as standing on a phantom block

    /**
     * The level is compared by identity to tell whether the player has changed dimension.
     */
    private record Anchor(ServerLevel level, double x, double y, double z, long untilMs) {}

    private static final Map<UUID, Anchor> ANCHORS = new HashMap<>();

    /** Runs last and also sees cancelled events: a cancelled place leaves the block only on the client. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled()) return;                                               // the block was really placed
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_7500_() || p.m_5833_()) return;
        long now = System.currentTimeMillis();

        Anchor held = ANCHORS.get(p.m_20148_());
        // While an anchor is live in the same level, further cancelled places keep the first
        // ground. Stacking several phantom blocks still returns the player to where they began.
        if (held != null && now < held.untilMs && held.level == p.m_284548_()) {
            // Keep the original ground, only extend the time.
            ANCHORS.put(p.m_20148_(), new Anchor(held.level, held.x, held.y, held.z, now + HOLD_MS));
            return;
        }

        // Searches the player's own block and four below, five cells in all.
        Double ground = groundBelow(p.m_284548_(), p.m_20183_(), 4);
        if (ground == null) return;                                                    // no ground within reach below
        // Keeps the player's x and z with the ground's height.
        ANCHORS.put(p.m_20148_(), new Anchor(p.m_284548_(), p.m_20185_(), ground, p.m_20189_(), now + HOLD_MS));
    }

    /** Top of the first collidable block at or below the given position, searching down up to {@code depth} blocks. */
    private static Double groundBelow(ServerLevel level, BlockPos from, int depth) {
        // A mutable copy, so the loop steps down without changing from.
        BlockPos.MutableBlockPos at = from.m_122032_();
        for (int i = 0; i <= depth; i++) {
            VoxelShape shape = level.m_8055_(at).m_60812_(level, at);
            // Block y plus its shape's top: a full block at y = 63 gives 64.0, and a half-height
            // shape gives 63.5.
            if (!shape.m_83281_()) return at.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            at.m_122173_(Direction.DOWN);
        }
        return null;
    }

    /**
     * Returns a player to the anchor when they are clearly above it with nothing beneath them. Riding, climbing,
     * flying, gliding and swimming are left alone.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ANCHORS.isEmpty()) return;
        if (!(event.player instanceof ServerPlayer p)) return;

        Anchor anchor = ANCHORS.get(p.m_20148_());
        if (anchor == null) return;
        // An expired anchor, or one from another level, is dropped and never acted on.
        if (System.currentTimeMillis() >= anchor.untilMs || anchor.level != p.m_284548_()) {
            ANCHORS.remove(p.m_20148_());
            return;
        }
        if (p.m_20159_() || p.m_21255_() || p.m_150110_().f_35935_ || p.m_6147_() || p.m_20069_()) return;
        // With ground at 64.0, the player must be at 65.5 or higher.
        if (p.m_20186_() < anchor.y + RISE) return;                                    // not above the real ground
        if (supported(p)) return;                                                      // something real holds them

        // The anchor is removed before the move, so each anchor returns the player at most once.
        ANCHORS.remove(p.m_20148_());
        p.m_8999_(anchor.level, anchor.x, anchor.y, anchor.z, p.m_146908_(), p.m_146909_());
        p.m_20256_(Vec3.f_82478_);
        p.m_5661_(Component.m_237113_("§cThere is nothing there to stand on — that block was never placed."), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ANCHORS.remove(event.getEntity().m_20148_());
    }

    /** Is there a collidable block or a solid entity within two blocks below the player's box? */
    private static boolean supported(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        AABB box = p.m_20191_();
        // The player's footprint, from their feet down two blocks.
        AABB below = new AABB(box.f_82288_, box.f_82289_ - 2.0, box.f_82290_, box.f_82291_, box.f_82289_, box.f_82293_);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(below.f_82288_, below.f_82289_, below.f_82290_),
                BlockPos.m_274561_(below.f_82291_, below.f_82292_, below.f_82293_))) {
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return true;
        }
        // Entities other than the player that can be collided with also count as support.
        return !level.m_6249_(p, below, e -> e.m_5829_()).isEmpty();
    }
}
