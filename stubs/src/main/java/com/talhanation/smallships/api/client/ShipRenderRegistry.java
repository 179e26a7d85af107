// Stand-in for the Small Ships mod: com.talhanation.smallships.api.client.ShipRenderRegistry (only what Draroza calls).
package com.talhanation.smallships.api.client;

import java.util.HashMap;
import java.util.Map;

import com.talhanation.smallships.world.entity.ship.Ship;

/** Keeps the sail, sail banner and mast banner model registered for each ship class. */
public final class ShipRenderRegistry {
    private static final Map<Class<? extends Ship>, Object> SAILS = new HashMap<>();
    private static final Map<Class<? extends Ship>, Object> SAIL_BANNERS = new HashMap<>();
    private static final Map<Class<? extends Ship>, Object> MAST_BANNERS = new HashMap<>();

    private ShipRenderRegistry() {}

    public static void registerSail(Class<? extends Ship> ship, Object model) {
        SAILS.put(ship, model);
    }

    public static void registerSailBanner(Class<? extends Ship> ship, Object model) {
        SAIL_BANNERS.put(ship, model);
    }

    public static void registerMastBanner(Class<? extends Ship> ship, Object model) {
        MAST_BANNERS.put(ship, model);
    }
}
