// Stand-in for Forge 1.20.1: net.minecraftforge.event.level.PistonEvent (only what Draroza calls).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * A piston at pos is about to move. Forge builds the structure resolver itself; this stand-in is
 * given the resolver by whoever posts the event (null when there is none).
 */
public abstract class PistonEvent extends BlockEvent {
    private final PistonStructureResolver structure;

    public PistonEvent(Level level, BlockPos pos, BlockState state, PistonStructureResolver structure) {
        super(level, pos, state);
        this.structure = structure;
    }

    public PistonStructureResolver getStructureHelper() {
        return structure;
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, BlockState state, PistonStructureResolver structure) {
            super(level, pos, state, structure);
        }
    }
}
