// Stand-in for the Immersive Paintings mod: immersive_paintings.resources.ByteImage (only what Draroza calls).
package immersive_paintings.resources;

public class ByteImage {
}
