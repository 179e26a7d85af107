// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor (only what Draroza calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

/** Leaves out the template blocks of the named block ids when a template is placed. */
public class BlockIgnoreProcessor {
    public static final BlockIgnoreProcessor f_74046_ = new BlockIgnoreProcessor(Set.of("minecraft:structure_block"));

    private final Set<String> ignored;

    public BlockIgnoreProcessor(Set<String> ignoredBlockIds) {
        this.ignored = ignoredBlockIds;
    }

    public boolean ignores(BlockState state) {
        return ignored.contains(state.m_60734_().idString());
    }
}
