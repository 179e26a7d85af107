// Stand-in for the Immersive Paintings mod: immersive_paintings.network.PaintingDataMessage (only what Draroza calls).
package immersive_paintings.network;

import immersive_paintings.entity.ImmersivePaintingEntity;

import net.minecraft.resources.ResourceLocation;

/** A message about one painting: its entity id and its motive. */
public class PaintingDataMessage {

    private final int entityId;
    private final ResourceLocation motive;

    public PaintingDataMessage(ImmersivePaintingEntity painting) {
        this.entityId = painting.m_19879_();
        this.motive = painting.getMotive();
    }

    public int getEntityId() {
        return entityId;
    }

    public ResourceLocation getMotive() {
        return motive;
    }
}
