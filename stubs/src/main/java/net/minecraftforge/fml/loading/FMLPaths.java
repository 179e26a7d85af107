// Stand-in for Forge 1.20.1: net.minecraftforge.fml.loading.FMLPaths (only what Draroza calls).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game's folders, under the game folder the host sets (the world folder's parent). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (absolute == null) loadAbsolutePaths(Path.of("").toAbsolutePath());
        return absolute;
    }

    /** Points every path at rootPath (the game folder) and creates the folders. */
    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths p : values()) {
            p.absolute = p.relative.isEmpty() ? rootPath : rootPath.resolve(p.relative);
            try {
                Files.createDirectories(p.absolute);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
