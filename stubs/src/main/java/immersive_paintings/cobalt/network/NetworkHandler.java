// Stand-in for the Immersive Paintings mod: immersive_paintings.cobalt.network.NetworkHandler (only what Draroza calls).
package immersive_paintings.cobalt.network;

public class NetworkHandler {
}
