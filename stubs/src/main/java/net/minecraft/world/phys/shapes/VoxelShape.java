// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.VoxelShape (only what Draroza calls).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block's shape as one box in block-local coordinates (0..1), or empty. */
public class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    /** The box in block-local coordinates, or null when empty. */
    public AABB box() {
        return box;
    }

    public boolean m_83281_() {
        return box == null;
    }

    /** The shape's highest coordinate on an axis. */
    public double m_83297_(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) {
            case X -> box.f_82291_;
            case Y -> box.f_82292_;
            case Z -> box.f_82293_;
        };
    }
}
