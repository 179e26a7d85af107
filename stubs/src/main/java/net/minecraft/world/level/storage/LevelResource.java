// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.LevelResource (only what Draroza calls).
package net.minecraft.world.level.storage;

/** A named place inside the world folder. */
public class LevelResource {
    /** DATAPACK_DIR */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The folder's name under the world folder. */
    public String getId() {
        return id;
    }
}
