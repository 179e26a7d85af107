// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.ChestType (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

/** A chest alone, or the left or right half of a double chest (as seen facing its front). */
public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT;

    /** getOpposite: the type of the other half (a single chest stays single). */
    public ChestType m_35561_() {
        return switch (this) {
            case LEFT -> RIGHT;
            case RIGHT -> LEFT;
            default -> SINGLE;
        };
    }
}
