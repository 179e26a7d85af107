// Stand-in for the Small Ships mod's entity type registration (the ships the start can spawn).
package com.talhanation.smallships.init;

import com.talhanation.smallships.world.entity.ship.Ship;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** The ships, registered as smallships:&lt;name&gt;. */
public class ModEntityTypes {
    public static final EntityType<Ship> COG = register("cog");
    public static final EntityType<Ship> BRIGG = register("brigg");
    public static final EntityType<Ship> GALLEY = register("galley");
    public static final EntityType<Ship> DRAKKAR = register("drakkar");

    private static EntityType<Ship> register(String name) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("smallships", name),
                new EntityType<>(Ship::new));
    }
}
