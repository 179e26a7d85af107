// Stand-in for the Immersive Paintings mod: immersive_paintings.network.PaintingDataMessage (only what Draroza calls).
package immersive_paintings.network;

import immersive_paintings.entity.ImmersivePaintingEntity;

import net.minecraft.resources.ResourceLocation;

/** A message about one painting: its entity id and its motive. */
public class PaintingDataMessage {

    private final int entityId;
    private final ResourceLocation motive;

    public PaintingDataMessage(ImmersivePaintingEntity painting) {
        this(painting, painting.getMotive());
    }

    /** About the painting, with the motive given (one it is to show). */
    protected PaintingDataMessage(ImmersivePaintingEntity painting, ResourceLocation motive) {
        this.entityId = painting.m_19879_();
        this.motive = motive;
    }

    public int getEntityId() {
        return entityId;
    }

    public ResourceLocation getMotive() {
        return motive;
    }
}
