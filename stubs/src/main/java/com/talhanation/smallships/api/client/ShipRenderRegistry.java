// Stand-in for the Small Ships mod: com.talhanation.smallships.api.client.ShipRenderRegistry (only what Draroza calls).
package com.talhanation.smallships.api.client;

import com.talhanation.smallships.world.entity.ship.Ship;

/** Sail, sail banner and mast banner models per ship class (accepted; no renderer here reads them). */
public final class ShipRenderRegistry {

    public static void registerSail(Class<? extends Ship> ship, Object model) {
    }

    public static void registerSailBanner(Class<? extends Ship> ship, Object model) {
    }

    public static void registerMastBanner(Class<? extends Ship> ship, Object model) {
    }
}
