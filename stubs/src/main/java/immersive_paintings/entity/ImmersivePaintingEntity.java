// Stand-in for the Immersive Paintings mod: immersive_paintings.entity.ImmersivePaintingEntity (only what Draroza calls).
package immersive_paintings.entity;

public class ImmersivePaintingEntity extends net.minecraft.world.entity.Entity {
}
