// Stand-in for Forge 1.20.1: net.minecraftforge.fml.ModContainer (a loaded mod: id, info, file).
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {

    private final IModInfo info;
    private final IModFileInfo file;

    /** file may be null for a mod the host only marks as present. */
    public ModContainer(IModInfo info, IModFileInfo file) {
        this.info = info;
        this.file = file;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IModFileInfo getModFileInfo() {
        return file;
    }
}
