// Stand-in for the Immersive Paintings mod: immersive_paintings.network.PaintingDataMessage (only what Draroza calls).
package immersive_paintings.network;

public class PaintingDataMessage {
}
