// Stand-in for Forge 1.20.1: net.minecraftforge.forgespi.locating.IModFile (resources of a mod's jar or folder).
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public class IModFile {

    private final Path root;

    /** root: the folder or the jar's file system root that holds META-INF/mods.toml. */
    public IModFile(Path root) {
        this.root = root;
    }

    public Path findResource(String... pathName) {
        Path p = root;
        for (String part : pathName) p = p.resolve(part);
        return p;
    }
}
