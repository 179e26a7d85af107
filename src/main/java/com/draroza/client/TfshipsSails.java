/*
 * Registers client render models for three ship types, but only when the TerraFirmaShips ships and
 * the Small Ships 2 renderer are both present. During client setup it checks both mods and
 * confirms that the registry class can be loaded. It then loads the cog, brigg and galley entity
 * classes by name and gives each one a sail model, a sail-banner model and a mast-banner model.
 * Any failure is logged as a single error line and leaves client setup running.
 */
package com.draroza.client;

import com.talhanation.smallships.api.client.ShipRenderRegistry;
import com.talhanation.smallships.client.model.sail.BriggSailModel;
import com.talhanation.smallships.client.model.sail.CogSailModel;
import com.talhanation.smallships.client.model.sail.GalleySailModel;
import com.talhanation.smallships.client.model.sail.banner.BriggMastBannerModel;
import com.talhanation.smallships.client.model.sail.banner.BriggSailBannerModel;
import com.talhanation.smallships.client.model.sail.banner.CogMastBannerModel;
import com.talhanation.smallships.client.model.sail.banner.CogSailBannerModel;
import com.talhanation.smallships.client.model.sail.banner.GalleyMastBannerModel;
import com.talhanation.smallships.client.model.sail.banner.GalleySailBannerModel;
import com.talhanation.smallships.world.entity.ship.Ship;
import com.draroza.Draroza;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Sails and banners for the TerraFirmaShips ships, registered with the Small Ships 2 renderer.
 */
@Mod.EventBusSubscriber(modid = "draroza",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TfshipsSails {
    /**
     * ship() appends a simple class name to this prefix, for example "TFCCogEntity".
     */
    private static final String PKG = "com.w8b40t.tfships.common.entity.ship.";

    private TfshipsSails() {}

    /** Registers the sail and banner models for the cog, brigg and galley when both mods are loaded. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // When either mod is missing, no work is queued, so none of the Small Ships classes named
        // in the lambda are ever reached.
        if (!ModList.get().isLoaded("tfships")) return;
        if (!ModList.get().isLoaded("smallships")) return;
        // Work queued here runs after the parallel setup phase, so registry changes don't happen
        // on a loader thread.
        event.enqueueWork(() -> {
            // The mod being loaded does not guarantee its registry API is there.
            try {
                // Only checks that the class loads; if it is absent, registration is skipped
                // without any log line.
                Class.forName("com.talhanation.smallships.api.client.ShipRenderRegistry");
            } catch (ClassNotFoundException e) {
                return;
            }
            try {
                // All three classes are looked up before anything is registered. If any one is
                // missing, the catch below is reached and no ship gets models, not just the
                // missing one.
                Class<? extends Ship> cog = ship("TFCCogEntity");
                Class<? extends Ship> brigg = ship("TFCBriggEntity");
                Class<? extends Ship> galley = ship("TFCGalleyEntity");
                // Each ship uses the model classes of its own type: Cog models for the cog, Brigg
                // models for the brigg, Galley models for the galley.
                ShipRenderRegistry.registerSail(cog,
                        new CogSailModel());
                ShipRenderRegistry.registerSailBanner(cog,
                        new CogSailBannerModel());
                ShipRenderRegistry.registerMastBanner(cog,
                        new CogMastBannerModel());
                ShipRenderRegistry.registerSail(brigg,
                        new BriggSailModel());
                ShipRenderRegistry.registerSailBanner(brigg,
                        new BriggSailBannerModel());
                ShipRenderRegistry.registerMastBanner(brigg,
                        new BriggMastBannerModel());
                ShipRenderRegistry.registerSail(galley,
                        new GalleySailModel());
                ShipRenderRegistry.registerSailBanner(galley,
                        new GalleySailBannerModel());
                ShipRenderRegistry.registerMastBanner(galley,
                        new GalleyMastBannerModel());
                Draroza.LOGGER.info(
                        "[Draroza] TerraFirmaShips: sails and banners registered with Small Ships 2");
            } catch (Throwable t) {
                // one log line, no stack
                Draroza.LOGGER.error(
                        "[Draroza] TerraFirmaShips sails could not be registered: {}", t.toString());
            }
        });
    }

    /**
     * The cast is unchecked, so this method does not verify that the loaded class really extends
     * Ship.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Ship> ship(String name)
            throws ClassNotFoundException {
        return (Class<? extends Ship>)
                Class.forName(PKG + name);
    }
}
