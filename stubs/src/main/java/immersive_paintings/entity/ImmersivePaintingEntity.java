// Stand-in for the Immersive Paintings mod: immersive_paintings.entity.ImmersivePaintingEntity (only what Draroza calls).
package immersive_paintings.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A painting hung in the world, showing one motive. */
public class ImmersivePaintingEntity extends Entity {

    private ResourceLocation motive;

    public ImmersivePaintingEntity(EntityType<? extends ImmersivePaintingEntity> type, Level level) {
        super(type, level);
    }

    public ResourceLocation getMotive() {
        return motive;
    }
}
