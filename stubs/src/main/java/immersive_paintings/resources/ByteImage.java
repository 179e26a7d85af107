// Stand-in for the Immersive Paintings mod: immersive_paintings.resources.ByteImage (only what Draroza calls).
package immersive_paintings.resources;

public class ByteImage {

    private final int width;
    /** RGBA, four bytes a pixel, row by row. */
    private final byte[] bytes;

    public ByteImage(int width, int height) {
        this.width = width;
        this.bytes = new byte[width * height * 4];
    }

    public void setPixel(int x, int y, int r, int g, int b, int a) {
        int i = (y * width + x) * 4;
        bytes[i] = (byte) r;
        bytes[i + 1] = (byte) g;
        bytes[i + 2] = (byte) b;
        bytes[i + 3] = (byte) a;
    }
}
