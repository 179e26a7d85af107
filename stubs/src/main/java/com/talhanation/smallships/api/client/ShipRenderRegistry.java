// Stand-in for the Small Ships mod: com.talhanation.smallships.api.client.ShipRenderRegistry (only what Draroza calls).
package com.talhanation.smallships.api.client;

public class ShipRenderRegistry {
}
