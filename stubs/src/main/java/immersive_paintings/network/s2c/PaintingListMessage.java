// Stand-in for the Immersive Paintings mod: immersive_paintings.network.s2c.PaintingListMessage (only what Draroza calls).
package immersive_paintings.network.s2c;

import immersive_paintings.resources.Painting;

import net.minecraft.resources.ResourceLocation;

public class PaintingListMessage {

    public PaintingListMessage(ResourceLocation id, Painting painting) {
    }
}
