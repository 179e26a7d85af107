package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps Recruits soldiers that hold a bow from the {@code tfc_arch:} namespace supplied with
 * arrows: when the mainhand holds such a bow and the offhand lacks enough {@code tfc_arch}
 * arrows, the offhand is set to a stack of {@code STACK} bone arrows.
 *
 * <p>Cadence: every {@code EVERY} server ticks (~2 s) every loaded server level is walked.
 *
 * <p>When {@code warspirewargear} is loaded, this stands down and leaves bow support to
 * that mod's mixin.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RecruitBows {
    private RecruitBows() {}

    private static final String ARROW_ID = "tfc_arch:bone_arrow";
    private static final int STACK = 32;
    /** Top-up condition: refill when the offhand stack is below this count. */
    private static final int MIN = 6;
    /** Recheck cadence in server ticks (40 = ~2 s). */
    private static final int EVERY = 40;
    private static int tick = 0;

    /** Draroza defers its bow bridge to War Gear when that jar is present. */
    private static Boolean superseded;
    /**
     * The result is cached after the first successful check; if the check throws, false is
     * returned without caching, so it is retried on the next call.
     */
    private static boolean superseded() {
        if (superseded == null) {
            try {
                superseded = ModList.get().isLoaded("warspirewargear");
                if (superseded) {
                    Draroza.LOGGER.info("[Draroza] War Gear present — deferring bow support to its mixin.");
                }
            } catch (Throwable ignored) {
                return false; // can't tell → safe path: keep the bridge
            }
        }
        return superseded;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Counts END phases only, so a pass runs on every 40th server tick, the first on tick 40.
        if (++tick % EVERY != 0) return;
        if (superseded()) return; // War Gear owns the archery bridge
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Item arrow = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(ARROW_ID));
        // If the bone arrow item cannot be resolved there is nothing to hand out, so the whole
        // pass is skipped.
        if (arrow == null || arrow == Items.f_41852_) return;

        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (!(e instanceof AbstractRecruitEntity r)) continue;
                if (!isTfcArchBow(r.m_21205_())) continue;
                // The offhand is replaced outright, not merged. A stack of 5 arrows, or any
                // non-arrow item held there, becomes 32 bone arrows.
                if (hasArrows(r.m_21206_())) continue;
                r.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(arrow, STACK));
            }
        }
    }

    /** Mainhand holds a 'bow'-named item from the tfc-archery namespace. */
    private static boolean isTfcArchBow(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // Crossbows are excluded explicitly because "crossbow" also contains "bow".
        return id.startsWith("tfc_arch:") && id.contains("bow") && !id.contains("crossbow");
    }

    /** Offhand already carries enough tfc_arch arrows that we shouldn't top up. */
    private static boolean hasArrows(ItemStack off) {
        // Fewer than MIN (6) counts as empty, so 5 arrows triggers a refill.
        if (off == null || off.m_41619_() || off.m_41613_() < MIN) return false;
        String id = BuiltInRegistries.f_257033_.m_7981_(off.m_41720_()).toString();
        // Any tfc_arch id containing "arrow" satisfies this, not only bone arrows.
        return id.startsWith("tfc_arch:") && id.contains("arrow");
    }
}
