// Stand-in for the Small Ships mod: com.talhanation.smallships.world.entity.ship.Ship (only what Draroza calls).
package com.talhanation.smallships.world.entity.ship;

public class Ship extends net.minecraft.world.entity.Entity {
}
