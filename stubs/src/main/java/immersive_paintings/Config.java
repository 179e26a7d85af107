// Stand-in for the Immersive Paintings mod: immersive_paintings.Config (only what Draroza calls).
package immersive_paintings;

public class Config {

    private static final Config INSTANCE = new Config();

    /** Permission level a player needs to upload a painting. */
    public int uploadPermissionLevel = 0;
    public int maxUserImageWidth = 1024;
    public int maxUserImageHeight = 1024;

    public static Config getInstance() {
        return INSTANCE;
    }
}
