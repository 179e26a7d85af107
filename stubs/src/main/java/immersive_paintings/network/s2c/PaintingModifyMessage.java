// Stand-in for the Immersive Paintings mod: immersive_paintings.network.s2c.PaintingModifyMessage (only what Draroza calls).
package immersive_paintings.network.s2c;

public class PaintingModifyMessage {
}
