// Stand-in for the Immersive Paintings mod: immersive_paintings.network.s2c.PaintingModifyMessage (only what Draroza calls).
package immersive_paintings.network.s2c;

import immersive_paintings.entity.ImmersivePaintingEntity;
import immersive_paintings.network.PaintingDataMessage;

/** The server's copy of a painting, sent to a client. */
public class PaintingModifyMessage extends PaintingDataMessage {

    public PaintingModifyMessage(ImmersivePaintingEntity painting) {
        super(painting);
    }
}
