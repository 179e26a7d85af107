// Stand-in for Forge 1.20.1: net.minecraftforge.forgespi.language.IModInfo (a mod's id and version).
package net.minecraftforge.forgespi.language;

public class IModInfo {

    private final String modId;
    private final String version;

    public IModInfo(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    /** The version as written in mods.toml. */
    public String getVersion() {
        return version;
    }
}
