// Stand-in for Forge 1.20.1: net.minecraftforge.forgespi.language.IModFileInfo (the file a mod came from).
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public class IModFileInfo {

    private final IModFile file;

    public IModFileInfo(IModFile file) {
        this.file = file;
    }

    public IModFile getFile() {
        return file;
    }
}
