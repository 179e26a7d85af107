// Stand-in for the Immersive Paintings mod: immersive_paintings.network.s2c.PaintingListMessage (only what Draroza calls).
package immersive_paintings.network.s2c;

public class PaintingListMessage {
}
