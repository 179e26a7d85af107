// Stand-in for the Immersive Paintings mod: immersive_paintings.network.c2s.UploadPaintingRequest (only what Draroza calls).
package immersive_paintings.network.c2s;

public class UploadPaintingRequest {
}
