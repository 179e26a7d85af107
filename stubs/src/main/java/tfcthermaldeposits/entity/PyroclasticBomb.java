// Stand-in for TFC Thermal Deposits' pyroclastic bomb entity (registered as tfcthermaldeposits:pyroclastic_bomb).
package tfcthermaldeposits.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A clot of lava a volcano flings: it flies its motion, falling by gravity, and lies where it strikes the ground. */
public class PyroclasticBomb extends Projectile {

    public PyroclasticBomb(EntityType<? extends PyroclasticBomb> type, Level level) {
        super(type, level);
    }

    /** Registers the entity type tfcthermaldeposits:pyroclastic_bomb once (the host may start more than once in one JVM). */
    public static synchronized void register() {
        ResourceLocation id = new ResourceLocation("tfcthermaldeposits", "pyroclastic_bomb");
        if (!BuiltInRegistries.f_256780_.containsKey(id)) {
            Registry.register(BuiltInRegistries.f_256780_, id, new EntityType<>(PyroclasticBomb::new));
        }
    }
}
