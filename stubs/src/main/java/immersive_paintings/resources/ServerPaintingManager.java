// Stand-in for the Immersive Paintings mod: immersive_paintings.resources.ServerPaintingManager (only what Draroza calls).
package immersive_paintings.resources;

public class ServerPaintingManager {
}
