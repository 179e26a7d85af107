package com.draroza.client;

import com.draroza.Draroza;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side wiring: setup, HUD and key mapping registration.
 */
public final class DrarozaClient {

    private DrarozaClient() {}

    /**
     * Registers the client event listeners on the mod event bus.
     */
    public static void init(IEventBus modBus) {
        // Listeners added after an event has been posted never see it, so init must run before
        // setup and registration events fire.
        modBus.addListener(DrarozaClient::clientSetup);

        modBus.addListener(RealmHud::onRegister);

        modBus.addListener(ChanceryKeys::onRegister);

        Draroza.LOGGER.info("[Draroza] client wiring registered.");
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // Logs only; setup work lives in the listeners registered above.
        Draroza.LOGGER.info("[Draroza] client setup complete.");
    }
}
