// Stand-in for the Immersive Paintings mod: immersive_paintings.resources.ServerPaintingManager (only what Draroza calls).
package immersive_paintings.resources;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ServerPaintingManager {

    private static final ServerPaintingManager INSTANCE = new ServerPaintingManager();

    /** Paintings registered on the server, by id. */
    private final Map<ResourceLocation, Painting> customServerPaintings = new LinkedHashMap<>();

    public static ServerPaintingManager get() {
        return INSTANCE;
    }

    public Map<ResourceLocation, Painting> getCustomServerPaintings() {
        return customServerPaintings;
    }

    public static void registerPainting(ResourceLocation id, Painting painting) {
        INSTANCE.customServerPaintings.put(id, painting);
    }

    public static void deregisterPainting(ResourceLocation id) {
        INSTANCE.customServerPaintings.remove(id);
    }
}
