package com.draroza.ship;

import com.draroza.Draroza;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Aliases the item id {@code smallships:sail} to {@code smallships:cotton_sails}, so content that
 * still refers to the old id resolves to the current item.
 */
@Mod.EventBusSubscriber(modid = "draroza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SmallshipsSailAlias {

    private SmallshipsSailAlias() {}

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // RegisterEvent fires once per registry; only the item registry gets the alias.
        if (!event.getRegistryKey().equals(ForgeRegistries.Keys.ITEMS)) return;
        // ForgeRegistries.ITEMS is typed as IForgeRegistry; the aliasing API lives on its
        // concrete implementation, so check the instance rather than assuming it.
        if (!(ForgeRegistries.ITEMS instanceof ForgeRegistry<Item> items)) return;
        // A failed alias is only logged; the handler returns normally, so registration goes on.
        try {
            items.addAlias(new ResourceLocation("smallships", "sail"),
                    new ResourceLocation("smallships", "cotton_sails"));
        } catch (Throwable t) {
            Draroza.LOGGER.warn("[Draroza] could not alias smallships:sail to cotton_sails: {}", t.toString());
        }
    }
}
