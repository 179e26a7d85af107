/*
 * Drives recruit hunger from the server tick unless the Recruits config flag reads as on. The
 * first tick that passes the one-second gate reads that flag by reflection and caches it in
 * modHandlesIt. Later ticks reuse the cached answer, so a change to the option is not re-read
 * while this class stays loaded. When Draroza drives hunger, each recruit entity in every loaded
 * level gets updateHunger.
 */
package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Updates recruit hunger once a second when Recruits' own
 * RecruitsUpdateHungerAndMorale option is off or cannot be read.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RecruitVitals {
    private RecruitVitals() {}

    private static final int EVERY_TICKS = 20;

    private static int tick = 0;
    /**
     * Boxed so that null can mean the flag has not been read yet.
     */
    private static Boolean modHandlesIt;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase advances the counter once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks a second, only ticks 20, 40, 60 and so on get through, about once a second.
        if (++tick % EVERY_TICKS != 0) return;

        if (modHandlesIt == null) modHandlesIt = resolveConfig();
        if (modHandlesIt) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof AbstractRecruitEntity r && r.m_6084_()) {
                    try {
                        r.updateHunger();
                    } catch (Throwable ignored) {
                        // One failing recruit must not stop the rest.
                    }
                }
            }
        }
    }

    private static boolean resolveConfig() {
        try {
            // Recruits' config value, read by reflection through its get().
            Object value = Class.forName("com.talhanation.recruits.config.RecruitsServerConfig")
                    .getField("RecruitsUpdateHungerAndMorale").get(null);
            Object got = value.getClass().getMethod("get").invoke(value);
            // A null or non-Boolean result counts as off, so Draroza takes over hunger.
            boolean on = Boolean.TRUE.equals(got);
            Draroza.LOGGER.info("[Draroza] recruit hunger is driven by {}.",
                    on ? "the Recruits mod (its config option is on)"
                       : "Draroza (the mod's RecruitsUpdateHungerAndMorale is OFF)");
            return on;
        } catch (Throwable t) {
            Draroza.LOGGER.info("[Draroza] could not read RecruitsUpdateHungerAndMorale ({}); driving recruit hunger ourselves so loyalty and diet keep working.",
                    t.getClass().getSimpleName());
            return false;
        }
    }
}
