package com.draroza.claims;

import com.draroza.camps.CampGate;
import com.draroza.core.RealmState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps players from working gate controls they have no right to.
 *
 * <ul>
 *   <li>camp gates ({@link CampGate#isCampGate}) refuse everyone;</li>
 *   <li>other gates answer to the realm's own standing
 *       ({@link GateBarrier#mayPass}).</li>
 * </ul>
 *
 * <p>Creative-mode players are not checked.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class PortcullisGuard {

    private PortcullisGuard() {}

    /** Block id of the portcullis gearbox. */
    private static final String GEARBOX = "portcullises:gate_gearbox";

    /**
     * Highest priority lets a refusal cancel the click before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Level level = event.getLevel();
        // level.m_7654_() is needed below for the camp and realm lookups, so this returns early
        // when it is null.
        if (level.m_5776_() || level.m_7654_() == null) return;
        if (p.m_7500_()) return;

        BlockPos pos = event.getPos();
        // Only gate controls are examined. Every other click passes untouched.
        if (!isGateControl(level, pos)) return;

        String dim = level.m_46472_().m_135782_().toString();

        // Camp gates are checked first and refuse everyone.
        if (CampGate.isCampGate(level.m_7654_(), dim, pos)) {
            refuse(event, p, "§cThe gate is barred from the inside.");
            return;
        }

        RealmState rs = RealmState.get(level.m_7654_());
        // mine is null for a player without a realm, and it is passed to mayPass as is.
        String mine = rs.playerRealm.get(p.m_20148_());
        if (!GateBarrier.mayPass(rs, dim, pos, p.m_20148_(), mine)) {
            refuse(event, p, "§cThis gate is not yours to work.");
        }
    }

    private static void refuse(PlayerInteractEvent.RightClickBlock event, ServerPlayer p, String why) {
        // The click is both cancelled and given a FAIL result, so it goes no further and reports
        // failure.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        p.m_5661_(Component.m_237113_(why), true);
    }

    /**
     * Which blocks are worth asking about: a portcullis, the gearbox itself,
     * or the control block when it sits beside a gearbox.
     */
    private static boolean isGateControl(Level level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (GateBarrier.isPortcullis(st)) return true;
        if (idOf(st).equals(GEARBOX)) return true;
        if (!st.m_60713_(Blocks.f_50164_)) return false;
        // All six directions are checked, up and down included, so a gearbox on any face
        // qualifies.
        for (Direction d : Direction.values()) {
            if (idOf(level.m_8055_(pos.m_121945_(d))).equals(GEARBOX)) return true;
        }
        return false;
    }

    private static String idOf(net.minecraft.world.level.block.state.BlockState st) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        // An unregistered block yields "", which never equals GEARBOX.
        return id == null ? "" : id.toString();
    }
}
