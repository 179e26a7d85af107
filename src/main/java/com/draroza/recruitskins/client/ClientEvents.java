/*
 * Hooks into Forge's renderer-registration event and binds each of eleven Recruits entity types to
 * DrarozaRecruitRenderer, so every listed unit kind is drawn with the SkinMap-chosen texture
 * instead of its usual one. A type left off this list keeps the stock Recruits renderer and its
 * skin.
 */
package com.draroza.recruitskins.client;

import com.talhanation.recruits.init.ModEntityTypes;
import com.draroza.recruitskins.DrarozaRecruitSkins;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * RegisterRenderers fires on the mod event bus, and Dist.CLIENT keeps this class from loading on a
 * dedicated server, where renderer classes are absent.
 */
@Mod.EventBusSubscriber(modid = DrarozaRecruitSkins.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    /**
     * Registers the skin-pinning renderer for each Recruits entity type.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast drops the generic parameter so the DrarozaRecruitRenderer
        // constructor reference, which takes a renderer Context, fits the provider type expected
        // for each entity type.
        event.registerEntityRenderer((EntityType) ModEntityTypes.RECRUIT.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.RECRUIT_SHIELDMAN.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.BOWMAN.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.CROSSBOWMAN.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.HORSEMAN.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.NOMAD.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.SCOUT.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.PATROL_LEADER.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.CAPTAIN.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.MESSENGER.get(), DrarozaRecruitRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntityTypes.SIEGE_ENGINEER.get(), DrarozaRecruitRenderer::new);
    }
}
