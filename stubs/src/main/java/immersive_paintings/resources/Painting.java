// Stand-in for the Immersive Paintings mod: immersive_paintings.resources.Painting (only what Draroza calls).
package immersive_paintings.resources;

public class Painting {

    private final ByteImage image;
    private final int width;
    private final int height;
    private final int resolution;
    private final String name;
    private final String author;
    private final boolean datapack;
    private final boolean graffiti;
    private final boolean hidden;
    private final String hash;

    public Painting(ByteImage image, int width, int height, int resolution, String name, String author,
                    boolean datapack, boolean graffiti, boolean hidden, String hash) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.name = name;
        this.author = author;
        this.datapack = datapack;
        this.graffiti = graffiti;
        this.hidden = hidden;
        this.hash = hash;
    }
}
