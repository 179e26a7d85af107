// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (only what Draroza calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Rotation;

/** How a template is placed: its rotation and block processors. */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private final List<BlockIgnoreProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    /**
     * The flag is ignored here, unlike Minecraft, which stores it so template placement can skip
     * entities.
     */
    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        return this;
    }

    public StructurePlaceSettings m_74383_(BlockIgnoreProcessor processor) {
        processors.add(processor);
        return this;
    }

    public Rotation m_74404_() {
        return rotation;
    }

    public List<BlockIgnoreProcessor> m_74411_() {
        return processors;
    }
}
