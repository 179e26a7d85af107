// Stand-in for the Immersive Paintings mod: immersive_paintings.Config (only what Draroza calls).
package immersive_paintings;

public class Config {
}
