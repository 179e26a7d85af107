// Stand-in for the Immersive Paintings mod: immersive_paintings.network.s2c.PaintingListMessage (only what Draroza calls).
package immersive_paintings.network.s2c;

import immersive_paintings.resources.Painting;

import net.minecraft.resources.ResourceLocation;

public class PaintingListMessage {

    private final ResourceLocation id;
    /** Null retracts the painting. */
    private final Painting painting;

    public PaintingListMessage(ResourceLocation id, Painting painting) {
        this.id = id;
        this.painting = painting;
    }
}
