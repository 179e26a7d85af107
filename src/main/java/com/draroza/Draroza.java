package com.draroza;

import com.mojang.logging.LogUtils;
import com.draroza.client.DrarozaClient;
import com.draroza.network.DrarozaNet;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Draroza mod entry point: wires common setup, the Forge event bus and client-only init.
 */
@Mod(Draroza.MODID)
public final class Draroza {

    public static final String MODID = "draroza";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Listeners must be added here in the constructor, before the mod bus fires its lifecycle
     * events; otherwise commonSetup never runs.
     */
    public Draroza() {
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Common setup: networking.
        modBus.addListener(this::commonSetup);

        // Forge event bus subscriptions for this instance.
        MinecraftForge.EVENT_BUS.register(this);

        // Client-only init — guarded so a dedicated server never loads any client class.
        // The lambda defers class loading.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DrarozaClient.init(modBus));

        LOGGER.info("[Draroza] constructed (modid={}).", MODID);
    }

    /**
     * Common setup is fired off the main thread, so the actual registration is queued with
     * enqueueWork.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        // Network registration runs on the main thread via enqueueWork.
        event.enqueueWork(DrarozaNet::register);
        // This logs once the work is queued, which can be before DrarozaNet.register has actually
        // run.
        LOGGER.info("[Draroza] common setup complete.");
    }

}
