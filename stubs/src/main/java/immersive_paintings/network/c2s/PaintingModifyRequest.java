// Stand-in for the Immersive Paintings mod: immersive_paintings.network.c2s.PaintingModifyRequest (the painting edit a client sends).
package immersive_paintings.network.c2s;

import immersive_paintings.entity.ImmersivePaintingEntity;
import immersive_paintings.network.PaintingDataMessage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player has the painting show another motive. */
public class PaintingModifyRequest extends PaintingDataMessage {

    public PaintingModifyRequest(ImmersivePaintingEntity painting, ResourceLocation motive) {
        super(painting, motive);
    }

    /** On the server, as the sender's: the painting of that id in his level shows the motive from now on. */
    public void receive(Player e) {
        if (e.m_9236_().m_6815_(getEntityId()) instanceof ImmersivePaintingEntity painting) painting.setMotive(getMotive());
    }
}
