// Stand-in for the Immersive Paintings mod: immersive_paintings.resources.Painting (only what Draroza calls).
package immersive_paintings.resources;

public class Painting {

    public Painting(ByteImage image, int width, int height, int resolution, String name, String author,
                    boolean datapack, boolean graffiti, boolean hidden, String hash) {
    }
}
