// Stand-in for the Immersive Paintings mod: immersive_paintings.network.c2s.UploadPaintingRequest (only what Draroza calls).
package immersive_paintings.network.c2s;

import java.util.HashMap;
import java.util.Map;

import immersive_paintings.resources.ByteImage;

public class UploadPaintingRequest {

    /** Finished uploads waiting to be turned into paintings, by uploader id. */
    public static final Map<String, ByteImage> uploadedImages = new HashMap<>();
}
