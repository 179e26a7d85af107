package com.draroza.recipe;

import java.util.Set;

import com.draroza.world.Eras;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * Hard age-pin: steel-tier items are removed from player inventories on the
 * server, and the player is told that steel-age tech is disabled, until the world's
 * age is the Age of Steel.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SteelAgeLock {

    private SteelAgeLock() {}

    /** Steel-tier items banned from the Iron Age — TFC steel anvils and blast furnace. */
    static final Set<String> BANNED = Set.of(
            "tfc:metal/anvil/steel", "tfc:metal/anvil/black_steel",
            "tfc:metal/anvil/blue_steel", "tfc:metal/anvil/red_steel",
            "tfc:blast_furnace");

    /** The world's age is the Age of Steel: the lock stands down. */
    static boolean steelAge() {
        return Eras.current() == Eras.Era.STEEL;
    }

    /** One pass per second (every 20th tick). */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire on both sides and in two phases; this limits the scan to the server
        // once per tick.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || steelAge()) return;
        // Uses the player's own tick counter, so at 20 ticks per second a banned item can stay in
        // the inventory for up to 19 ticks.
        if (player.f_19797_ % 20 != 0) return;

        Inventory inv = player.m_150109_();
        boolean scrubbed = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            if (BANNED.contains(id)) {
                // The whole stack is cleared regardless of count; the items are deleted, not
                // dropped.
                inv.m_6836_(i, ItemStack.f_41583_);
                scrubbed = true;
            }
        }
        if (scrubbed) {
            // Sends one message per pass, however many stacks were removed.
            player.m_213846_(Component.m_237113_("§cSteel-age tech is disabled — Draroza is locked to the Iron Age."));
        }
    }
}
