// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ClipContext (only what Draroza calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another with what counts as a hit: which block shapes and which fluids. */
public class ClipContext {
    private static final VoxelShape CUBE = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 m_45702_() {
        return from;
    }

    public Vec3 m_45693_() {
        return to;
    }

    /**
     * The shape the ray can hit: COLLIDER uses the collision shape; OUTLINE and VISUAL also give blocks without
     * collision (but not air or fluids) a full cube.
     */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape s = state.m_60812_(level, pos);
        if (!s.m_83281_() || block == Block.COLLIDER) return s;
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return s;
        return CUBE;
    }

    /** Whether the fluid in a block stops the ray. All fluids in the stand-in world are sources. */
    public boolean countsFluid(FluidState state) {
        if (state.m_76178_()) return false;
        return switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY, ANY -> true;
            case WATER -> state.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
        };
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
